/*
 * Holds a campaign request payload as a serializable value, mapping each property to a JSON key of
 * the same name through kotlinx.serialization.
 */
package biz.fenmeren.added.sdk.util

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only mediaKey and placementKey lack defaults, so decoding input that is missing either key
 * fails. Every other absent field falls back to an empty string, zero, null, or 900 for
 * timezoneOffset.
 */
@Serializable
data class RequestCampaignData(
    @SerialName("mediaKey")
    val mediaKey: String,
    @SerialName("placementKey")
    val placementKey: String,
    @SerialName("sdkVersion")
    val sdkVersion: String = "",
    @SerialName("adId")
    val adId: String = "",
    @SerialName("platform")
    val platform: String = "",
    @SerialName("network")
    val network: String = "",
    @SerialName("carrier")
    val carrier: String = "",
    @SerialName("deviceModel")
    val deviceModel: String = "",
    @SerialName("deviceManufacturer")
    val deviceManufacturer: String = "",
    @SerialName("osVersion")
    val osVersion: String = "",
    @SerialName("width")
    val width: Int = 0,
    @SerialName("height")
    val height: Int = 0,
    @SerialName("orientation")
    val orientation: String? = null,
    @SerialName("locale")
    val locale: String? = null,
    @SerialName("timezoneOffset")
    val timezoneOffset: Int = 900,
    @SerialName("latitude")
    val latitude: Double? = null,
    @SerialName("longitude")
    val longitude: Double? = null
)
