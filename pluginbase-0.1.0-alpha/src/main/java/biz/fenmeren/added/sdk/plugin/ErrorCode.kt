/*
 * Declares four outcome codes: success, unknown failure, network error, and no ad.
 */
package biz.fenmeren.added.sdk.plugin

enum class ErrorCode {
    SUCCESS,
    UNKNOWN,
    NETWORK_ERROR,
    NO_AD
}
