/*
 * Talks to the Added server over HTTP with JSON bodies: the init response of an app key, the
 * campaigns of a one-line or banner-video placement, and event records. Every call blocks, so it
 * runs off the main thread, and any failure, an answer other than 2xx included, throws.
 */
package biz.fenmeren.added.sdk.util

import biz.fenmeren.added.sdk.AppConfig
import biz.fenmeren.added.sdk.DataReplacer
import biz.fenmeren.added.sdk.InitResponse
import kotlinx.serialization.json.Json
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Campaign requests fill their device and user fields from the DataReplacer given here. Each
 * public call makes one blocking request, parses the body, and lets any IOException or
 * serialization error reach the caller.
 */
internal class AddedRequester(private val dataReplacer: DataReplacer) {

    /**
     * Fields in a response that the serializers don't know are skipped instead of failing the
     * parse; a required field that is missing still throws.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * GET {base}/init/{appKey}.
     */
    fun requestInit(dataReplacer: DataReplacer, appKey: String): InitResponse {
        // URLEncoder applies form encoding, so a space becomes '+' and '/' becomes "%2F", and an
        // app key can't add path segments: "my app" is sent as /init/my+app.
        val body = request("GET", "/init/${encode(appKey)}", null)
        return json.decodeFromString(InitResponse.serializer(), body)
    }

    /**
     * Both placement kinds send the same device body and differ only in the last path segment,
     * "one-line" here and "banner-video" below.
     */
    fun requestOneLineAd(appKey: String, placementId: String): RequestCampaignDataResponse =
        requestCampaigns("one-line", appKey, placementId)

    fun requestBannerVideoAd(appKey: String, placementId: String): RequestCampaignDataResponse =
        requestCampaigns("banner-video", appKey, placementId)

    /**
     * POST {base}/records/{type} with the keys in the body and the times and plugin index in the
     * query.
     */
    fun requestRecord(recordData: RecordData): RequestRecordResponse {
        // Only the three keys go in the JSON body; the record type goes in the path and the
        // numbers go in the query.
        val body = json.encodeToString(
            RequestRecordData.serializer(),
            RequestRecordData(recordData.mediaKey, recordData.placementKey, recordData.providerPlacementKey)
        )
        // Values are inserted as they are, giving for example
        // requestTime=100&eventTime=250&passed=1, where passed is the plugin's position in the
        // mediation order.
        val query = "requestTime=${recordData.requestTime}&eventTime=${recordData.eventTime}&passed=${recordData.passed}"
        val response = request("POST", "/records/${recordData.recordType.value}?$query", body)
        return json.decodeFromString(RequestRecordResponse.serializer(), response)
    }

    /**
     * POST {base}/campaigns/{kind} with the device and user details of the DataReplacer.
     */
    private fun requestCampaigns(kind: String, appKey: String, placementId: String): RequestCampaignDataResponse {
        // Every DataReplacer value is read again on each request, so a change made since the last
        // request, such as a locale taken from a UserProperty, shows up in the next body.
        val data = RequestCampaignData(
            mediaKey = appKey,
            placementKey = placementId,
            sdkVersion = dataReplacer.sdkVersion(),
            adId = dataReplacer.adId(),
            platform = dataReplacer.platform(),
            network = dataReplacer.network(),
            carrier = dataReplacer.carrier(),
            deviceModel = dataReplacer.deviceModel(),
            deviceManufacturer = dataReplacer.deviceManufacturer(),
            osVersion = dataReplacer.osVersion(),
            width = dataReplacer.screenWidth(),
            height = dataReplacer.screenHeight(),
            orientation = dataReplacer.screenOrientation(),
            locale = dataReplacer.locale(),
            timezoneOffset = dataReplacer.timezoneOffset(),
            latitude = dataReplacer.latitude(),
            longitude = dataReplacer.longitude()
        )
        val body = json.encodeToString(RequestCampaignData.serializer(), data)
        return json.decodeFromString(RequestCampaignDataResponse.serializer(), request("POST", "/campaigns/$kind", body))
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun request(method: String, path: String, body: String?): String {
        // The base URL is read from the AppConfig singleton on every call, not kept by this class.
        val connection = URL(AppConfig.getInstance().baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Each timeout is 10 seconds; when one expires a SocketTimeoutException, which is an
            // IOException, leaves this method.
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            // Only POST callers pass a body; a GET passes null, so nothing is written and doOutput
            // stays false.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request if it hasn't gone yet and waits for the
            // status line; a connection failure throws here.
            val code = connection.responseCode
            // Any status outside 200 to 299 becomes an IOException naming the call, for example
            // "GET /init/x answered 404", and the body is never read.
            if (code !in 200..299) {
                throw IOException("$method $path answered $code")
            }
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            // Runs after a successful read and after every exception above, so no connection stays
            // open.
            connection.disconnect()
        }
    }
}
