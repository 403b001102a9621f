/*
 * Wraps a list of campaign items, made decodable by kotlinx.serialization.
 */
package biz.fenmeren.added.sdk.util

import kotlinx.serialization.Serializable

@Serializable
internal data class RequestCampaignDataResponse(
    val campaigns: List<RequestCampaignDataResponseItem>
)
