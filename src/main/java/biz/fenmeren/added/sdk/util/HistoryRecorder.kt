/*
 * Sends a placement's provider impressions and clicks to the Added server as records. A record
 * that can't be sent is logged and dropped, so the ad itself goes on.
 */
package biz.fenmeren.added.sdk.util

import biz.fenmeren.added.sdk.DataReplacer
import biz.fenmeren.added.sdk.common.Logger

internal class HistoryRecorder(private val dataReplacer: DataReplacer) {

    fun recordProviderImpression(data: ProviderEventRecordData) {
        record(RecordType.IMPRESSION, data)
    }

    fun recordProviderClick(data: ProviderEventRecordData) {
        record(RecordType.CLICK, data)
    }

    private fun record(recordType: RecordType, data: ProviderEventRecordData) {
        val recordData = RecordData(
            recordType = recordType,
            mediaKey = data.appKey,
            placementKey = data.placementKey,
            providerPlacementKey = data.providerPlacementId,
            requestTime = data.startRequestTime,
            eventTime = data.loadImpressTimestamp,
            passed = data.index,
        )
        try {
            val response = AddedRequester(dataReplacer).requestRecord(recordData)
            Logger.d("${recordType.value} recorded: ${response.requestId}")
        } catch (e: Exception) {
            Logger.w("Failed to record ${recordType.value}: $e")
        }
    }
}
