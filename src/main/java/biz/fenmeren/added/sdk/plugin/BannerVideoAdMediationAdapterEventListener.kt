/*
 * Callbacks a banner video adapter reports, each passing the calling plugin instance; a load
 * failure also carries an ErrorCode.
 */
package biz.fenmeren.added.sdk.plugin

interface BannerVideoAdMediationAdapterEventListener {
    fun onRequest(plugin: AddedBannerVideoAdMediationPlugin)

    fun onLoad(plugin: AddedBannerVideoAdMediationPlugin)

    fun onLoadFail(plugin: AddedBannerVideoAdMediationPlugin, errorCode: ErrorCode)

    fun onImpression(plugin: AddedBannerVideoAdMediationPlugin)

    fun onClick(plugin: AddedBannerVideoAdMediationPlugin)
}
