/*
 * Serializable payload pairing an app key with its placement list.
 */
package biz.fenmeren.added.sdk

import kotlinx.serialization.Serializable

@Serializable
data class InitResponse(val appKey: String, val placements: List<PlacementResponse>)
