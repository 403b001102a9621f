/*
 * Holds one ad placement's settings as decoded by kotlinx.serialization, including its ad type,
 * optional display options and the provider placements used for mediation.
 */
package biz.fenmeren.added.sdk

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null and may be left out of the input, while fields without defaults
 * must be present or decoding fails.
 */
@Serializable
data class PlacementResponse(
    val key: String,
    val name: String,
    val adType: String,
    val adSizeType: String? = null,
    val placementCustomizations: String? = null,
    val minDuration: Int? = null,
    val nativeTemplate: String? = null,
    val nativeComponents: List<String>? = null,
    val mute: Boolean? = null,
    val tagType: String? = null,
    val providerPlacements: List<ProviderPlacementResponse>,
    val mediationStrategy: Int,
    val mediationData: MutableList<Float>
)
