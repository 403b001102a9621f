/*
 * Result codes that listeners receive in their onLoadFail and onOpenFail callbacks.
 */
package biz.fenmeren.added.sdk.plugin

enum class ErrorCode {
    SUCCESS,
    UNKNOWN,
    NO_PLUGIN,
    NETWORK_ERROR,
    NO_AD
}
