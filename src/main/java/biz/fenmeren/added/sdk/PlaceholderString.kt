/*
 * Defines a fixed set of braced text tokens for app, device, network and user attributes, each
 * exposed through its string property. Every constant's name is its token's text with a
 * _PLACEHOLDER suffix added and the braces removed.
 */
package biz.fenmeren.added.sdk

/**
 * The string value holds the full token, braces included. For example, ADID_PLACEHOLDER.string is
 * "{ADID}", and all twenty-three tokens are distinct.
 */
enum class PlaceholderString(val string: String) {
    APP_NAME_PLACEHOLDER("{APP_NAME}"),
    APP_PACKAGE_NAME_PLACEHOLDER("{APP_PACKAGE_NAME}"),
    APP_VERSION_PLACEHOLDER("{APP_VERSION}"),
    ADID_PLACEHOLDER("{ADID}"),
    LIMIT_AD_TRACKING_PLACEHOLDER("{LIMIT_AD_TRACKING}"),
    CARRIER_PLACEHOLDER("{CARRIER}"),
    NETWORK_PLACEHOLDER("{NETWORK}"),
    DEVICE_MODEL_PLACEHOLDER("{DEVICE_MODEL}"),
    DEVICE_MANUFACTURER_PLACEHOLDER("{DEVICE_MANUFACTURER}"),
    LOCALE_PLACEHOLDER("{LOCALE}"),
    OS_VERSION_PLACEHOLDER("{OS_VERSION}"),
    PLATFORM_PLACEHOLDER("{PLATFORM}"),
    SCREEN_ORIENTATION_PLACEHOLDER("{SCREEN_ORIENTATION}"),
    TIMEZONE_OFFSET_PLACEHOLDER("{TIMEZONE_OFFSET}"),
    SCREEN_HEIGHT_PLACEHOLDER("{SCREEN_HEIGHT}"),
    SCREEN_WIDTH_PLACEHOLDER("{SCREEN_WIDTH}"),
    USER_AGENT_PLACEHOLDER("{USER_AGENT}"),
    USER_ID_PLACEHOLDER("{USER_ID}"),
    USER_LAT_PLACEHOLDER("{USER_LAT}"),
    USER_LON_PLACEHOLDER("{USER_LON}"),
    USER_YOB_PLACEHOLDER("{USER_YOB}"),
    USER_GENDER_PLACEHOLDER("{USER_GENDER}"),
    SDK_VERSION_PLACEHOLDER("{SDK_VERSION}")
}
