package biz.fenmeren.added.sdk.util

import kotlinx.serialization.Serializable

/**
 * Data model representing one item of the response when requesting campaign data.
 *
 * @property campaignKey A unique identifier for the ad campaign.
 * @property impressionTrackingUrls List of URLs for tracking ad impressions.
 * @property clickTrackingUrls List of URLs for tracking ad clicks.
 * @property titles List of ad titles.
 * @property titlesOrder The order of the ad titles.
 * @property isWeb Whether the campaign is a web campaign.
 * @property webData Optional web data of the campaign.
 */
@Serializable
data class RequestCampaignDataResponseItem(
    val campaignKey: String,
    val impressionTrackingUrls: List<String>,
    val clickTrackingUrls: List<String>,
    val titles: List<String>,
    val titlesOrder: Int,
    val isWeb: Boolean,
    val webData: String?
)
