/*
 * Holds one recorded event: its type, media and placement keys, and two timestamps.
 */
package biz.fenmeren.added.sdk.util

internal data class RecordData(
    val recordType: RecordType,
    val mediaKey: String,
    val placementKey: String,
    val providerPlacementKey: String,
    val requestTime: Long,
    val eventTime: Long,
    val passed: Int,
)
