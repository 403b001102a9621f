/*
 * Gathers app, device, advertising, network and location details once when constructed, keeps user
 * details set later, and fills {...} placeholders in a string with them. The init block runs the
 * determine* steps, which overwrite the defaulted fields. replacePlaceholders scans the text and
 * asks replacedValue for each key. Only setUserInfo changes state after construction, so output
 * mixes construction-time device state with the latest user details.
 */
package biz.fenmeren.added.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log

import biz.fenmeren.added.sdk.common.Logger
import biz.fenmeren.added.sdk.type.Gender
import biz.fenmeren.added.sdk.util.GpsTracker

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import java.util.Locale
import java.util.TimeZone

internal class DataReplacer(private val context: Context) {

    /**
     * Its latitude and longitude are read only once, in determineLocationInfo during init.
     */
    private val gpsTracker = GpsTracker(context)

    private var appName: String = ""
    private var appPackageName = context.packageName
    private var appVersion: String = ""

    private var adId: String = ""
    private var limitAdTracking: Boolean = false

    private var carrier: String = ""
    private var network: String = ""

    private val deviceModel = Build.MODEL
    private val deviceManufacturer = Build.MANUFACTURER
    /**
     * Formed as language_country, for example en_US; setUserInfo replaces it.
     */
    private var locale: String = Locale.getDefault().language + "_" + Locale.getDefault().country
    private val osVersion: String = Build.VERSION.SDK_INT.toString()
    private var screenOrientation = ""
    /**
     * rawOffset is in milliseconds and ignores daylight saving, so UTC+9 gives 32400000 / 1000 /
     * 60 = 540 minutes; zones west of UTC give negative values.
     */
    private val timezoneOffset = TimeZone.getDefault().rawOffset / 1000 / 60
    /**
     * Read once from the display metrics at construction, so later rotation or resizing is not
     * reflected.
     */
    private var screenHeight = context.resources.displayMetrics.heightPixels
    private var screenWidth = context.resources.displayMetrics.widthPixels
    private val userAgent = System.getProperty("http.agent") ?: ""

    private var userId: String? = null
    private var latitude: Double? = null
    private var longitude: Double? = null
    private var userYearOfBirth: Int? = null
    private var userGender: Gender? = null

    /**
     * Every lookup runs synchronously on the constructing thread, including the blocking
     * advertising ID call with up to four attempts.
     */
    init {
        determineAdvertisingInfo()
        determineNetworkInfo()
        determineAppInfo()
        determineLocationInfo()
        determineSdkInfo()
    }

    fun appName(): String = appName

    fun appPackageName(): String = appPackageName

    fun appVersion(): String = appVersion

    fun hasAdId(): Boolean = adId.isNotEmpty()

    fun adId(): String = adId

    fun limitAdTracking(): Boolean = limitAdTracking

    fun carrier(): String = carrier

    fun network(): String = network

    fun deviceModel(): String = deviceModel

    fun deviceManufacturer(): String = deviceManufacturer

    fun locale(): String = locale

    fun osVersion(): String = osVersion

    fun platform(): String = "android"

    fun screenOrientation(): String = screenOrientation

    fun timezoneOffset(): Int = timezoneOffset

    fun screenHeight(): Int = screenHeight

    fun screenWidth(): Int = screenWidth

    fun userAgent(): String = userAgent

    fun userId(): String? = userId

    fun latitude(): Double? = latitude

    fun longitude(): Double? = longitude

    fun userYearOfBirth(): Int? = userYearOfBirth

    fun userGender(): Gender? = userGender

    fun sdkVersion(): String = BuildConfig.ADDED_SDK_VERSION

    /**
     * Overwrites every user field on each call, so a null in userProp clears an earlier value. The
     * separator is always appended: language ko with no country gives ko_, and both null give a
     * lone underscore.
     */
    fun setUserInfo(userProp: UserProperty) {
        userId = userProp.userId
        userYearOfBirth = userProp.yearOfBirth
        userGender = userProp.gender
        locale = StringBuilder().apply {
            userProp.language?.let { append(it) }
            append("_")
            userProp.country?.let { append(it) }
        }.toString()
    }

    private fun determineLocationInfo() {
        // Copied once at construction; later position changes are not picked up by this instance.
        latitude = gpsTracker.latitude
        longitude = gpsTracker.longitude

        Logger.i("latitude: $latitude, longitude: $longitude")
    }

    private fun determineSdkInfo() {

        Logger.i("sdkVersion: ${sdkVersion()}")
    }

    private fun determineAdvertisingInfo() {
        val appContext = context.applicationContext
        // up to four attempts
        for (i in 0..3) {
            // Any Throwable, including a missing Play services class or a call on the main thread,
            // just moves on to the next attempt with no delay. After four failures adId stays
            // empty and limitAdTracking stays false.
            try {
                val adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext)
                adId = adIdInfo.id ?: ""
                limitAdTracking = adIdInfo.isLimitAdTrackingEnabled
                break
            } catch (e: Throwable) {
                Logger.i("Failed to get advertising ID: $e")
            }
        }

        Logger.i("adId: $adId, limitAdTracking: $limitAdTracking")
    }

    private fun determineNetworkInfo() {
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // Read before the version check, so the carrier is filled even below API 23.
        carrier = telephonyManager.networkOperatorName

        // activeNetwork needs API 23, so older devices keep network empty and skip the log. With
        // no active network or no capabilities, network also stays empty rather than becoming
        // unknown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }

        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = manager.activeNetwork ?: return
        val capabilities = manager.getNetworkCapabilities(activeNetwork) ?: return

        val isWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val isCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        // Wi-Fi wins when both transports are present; any other transport, such as Ethernet,
        // gives unknown.
        network = if (isWifi) "wifi" else if (isCellular) "cellular" else "unknown"

        Logger.i("carrier: $carrier, network: $network")
    }

    private fun determineAppInfo() {
        // A failure is only logged, leaving appName and appVersion at their defaults.
        try {
            val pm = context.packageManager
            appPackageName = context.packageName
            val pInfo = pm.getPackageInfo(appPackageName, 0)
            val appInfo = pm.getApplicationInfo(appPackageName, 0)
            appName = pm.getApplicationLabel(appInfo).toString()
            appVersion = pInfo.versionName ?: ""

            Logger.i("appPackageName: $appPackageName, appName: $appName, appVersion: $appVersion")
        } catch (e: Exception) {
            Logger.e("Failed to get app info: $e")
        }
    }

    // Replaces each {...} placeholder in orig with its value, keeping the text between them
    fun replacePlaceholders(orig: String): String {
        // Text is copied in slices between placeholders, each starting at lastPend + 1, just after
        // the previous closing brace. Example: a{K}b gives pbegin 1 and pend 3, appends a and then
        // K's value, sets lastPend to 3, finds no further brace, and finally appends b.
        val ret: StringBuilder = StringBuilder()

        var lastPend = -1
        var pbegin = 0
        var pend = -1

        while (pbegin >= 0) {
            // On the first pass pend is -1, which indexOf treats as 0.
            pbegin = orig.indexOf("{", pend)
            if (pbegin < 0) break
            pend = orig.indexOf("}", pbegin)
            // An opening brace without a closing one ends the scan; the rest, including that
            // brace, is copied unchanged afterwards.
            if (pend < 0) break

            ret.append(orig, lastPend + 1, pbegin)

            // The key keeps both braces and runs to the first closing brace, so {a{b} is one key.
            val replacedKey = orig.substring(pbegin, pend + 1)
            try {
                val key = PlaceholderString.valueOf(replacedKey)
                val replacedValue = replacedValue(key)
                ret.append(replacedValue)
            } catch (e: Exception) {
                Log.e("AddedDataReplacer", "Failed to replace placeholder: $e")
                ret.append("")
            }
            lastPend = pend
        }

        // With no placeholders lastPend is -1, so the whole string is copied.
        ret.append(orig, lastPend + 1, orig.length)

        return ret.toString()
    }

    /**
     * The when has no else branch, so each new PlaceholderString value needs a case here or
     * compilation fails. Nullable user and location values become empty text.
     */
    fun replacedValue(key: PlaceholderString): String {
        return when (key) {
            PlaceholderString.APP_NAME_PLACEHOLDER -> {
                appName
            }

            PlaceholderString.APP_PACKAGE_NAME_PLACEHOLDER -> {
                appPackageName
            }

            PlaceholderString.APP_VERSION_PLACEHOLDER -> {
                appVersion
            }

            PlaceholderString.CARRIER_PLACEHOLDER -> {
                carrier
            }

            PlaceholderString.DEVICE_MANUFACTURER_PLACEHOLDER -> {
                deviceManufacturer
            }

            PlaceholderString.DEVICE_MODEL_PLACEHOLDER -> {
                deviceModel
            }

            PlaceholderString.LIMIT_AD_TRACKING_PLACEHOLDER -> {
                if (limitAdTracking) {
                    "1"
                } else {
                    "0"
                }
            }

            PlaceholderString.LOCALE_PLACEHOLDER -> {
                locale
            }

            PlaceholderString.NETWORK_PLACEHOLDER -> {
                network
            }

            PlaceholderString.OS_VERSION_PLACEHOLDER -> {
                osVersion
            }

            PlaceholderString.PLATFORM_PLACEHOLDER -> {
                platform()
            }

            PlaceholderString.SCREEN_HEIGHT_PLACEHOLDER -> {
                screenHeight.toString()
            }

            PlaceholderString.SCREEN_ORIENTATION_PLACEHOLDER -> {
                screenOrientation
            }

            PlaceholderString.SCREEN_WIDTH_PLACEHOLDER -> {
                screenWidth.toString()
            }

            PlaceholderString.TIMEZONE_OFFSET_PLACEHOLDER -> {
                timezoneOffset.toString()
            }

            PlaceholderString.USER_AGENT_PLACEHOLDER -> {
                userAgent
            }

            PlaceholderString.ADID_PLACEHOLDER -> {
                // Falls back to the user ID when no advertising ID was obtained, and to empty text
                // when neither exists.
                if (adId.isEmpty()) {
                    userId ?: ""
                } else {
                    adId
                }
            }

            PlaceholderString.SDK_VERSION_PLACEHOLDER -> {
                sdkVersion()
            }

            PlaceholderString.USER_ID_PLACEHOLDER -> {
                userId ?: ""
            }

            PlaceholderString.USER_LAT_PLACEHOLDER -> {
                latitude?.toString() ?: ""
            }

            PlaceholderString.USER_LON_PLACEHOLDER -> {
                longitude?.toString() ?: ""
            }

            PlaceholderString.USER_YOB_PLACEHOLDER -> {
                userYearOfBirth?.toString() ?: ""
            }

            PlaceholderString.USER_GENDER_PLACEHOLDER -> {
                userGender?.toString() ?: ""
            }
        }
    }
}
