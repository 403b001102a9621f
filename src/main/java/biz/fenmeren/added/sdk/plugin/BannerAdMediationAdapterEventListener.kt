/*
 * Callbacks a banner adapter reports, each passing the calling plugin instance; a load failure
 * also carries an ErrorCode.
 */
package biz.fenmeren.added.sdk.plugin

interface BannerAdMediationAdapterEventListener {
    fun onRequest(plugin: AddedBannerAdMediationPlugin)

    fun onLoad(plugin: AddedBannerAdMediationPlugin)

    fun onLoadFail(plugin: AddedBannerAdMediationPlugin, errorCode: ErrorCode)

    fun onImpression(plugin: AddedBannerAdMediationPlugin)

    fun onClick(plugin: AddedBannerAdMediationPlugin)
}
