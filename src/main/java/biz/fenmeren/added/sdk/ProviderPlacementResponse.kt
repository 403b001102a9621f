/*
 * Serializable record of one provider placement, in which every field is a required string.
 */
package biz.fenmeren.added.sdk

import kotlinx.serialization.Serializable

@Serializable
data class ProviderPlacementResponse(
    val key: String,
    val providerNameKey: String,
    val providerName: String,
    val providerAppKey: String,
    val providerPlacementId: String
)
