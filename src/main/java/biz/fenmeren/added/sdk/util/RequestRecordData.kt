/*
 * Serializable data class that carries three string keys: media, placement and provider placement.
 */
package biz.fenmeren.added.sdk.util

import kotlinx.serialization.Serializable

@Serializable
data class RequestRecordData(
    val mediaKey: String,
    val placementKey: String,
    val providerPlacementKey: String,
)
