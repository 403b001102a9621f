/*
 * One provider event of a placement: whose ad it was, when its request began, when the event
 * happened and the plugin's position in the mediation order.
 */
package biz.fenmeren.added.sdk.util

internal data class ProviderEventRecordData(
    val appKey: String,
    val placementKey: String,
    val providerPlacementId: String,
    val startRequestTime: Long,
    val loadImpressTimestamp: Long,
    val index: Int,
)
