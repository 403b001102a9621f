/*
 * Lists the record kinds; each constant carries a lowercase string value.
 */
package biz.fenmeren.added.sdk.util

internal enum class RecordType(val value: String) {
    REQUEST("request"),
    IMPRESSION("impression"),
    CLICK("click")
}
