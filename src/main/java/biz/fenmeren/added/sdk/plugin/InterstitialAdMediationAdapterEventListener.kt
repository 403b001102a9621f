/*
 * Callbacks an interstitial adapter reports, each passing the calling plugin instance. Besides
 * request, load, impression and click, they cover opening the ad through onOpen, an onOpenFail
 * carrying an ErrorCode, and onClose.
 */
package biz.fenmeren.added.sdk.plugin

interface InterstitialAdMediationAdapterEventListener {
    fun onRequest(plugin: AddedInterstitialAdMediationPlugin)

    fun onLoad(plugin: AddedInterstitialAdMediationPlugin)

    fun onLoadFail(plugin: AddedInterstitialAdMediationPlugin, errorCode: ErrorCode)

    fun onOpen(plugin: AddedInterstitialAdMediationPlugin)

    fun onOpenFail(plugin: AddedInterstitialAdMediationPlugin, errorCode: ErrorCode)

    fun onClose(plugin: AddedInterstitialAdMediationPlugin)

    fun onImpression(plugin: AddedInterstitialAdMediationPlugin)

    fun onClick(plugin: AddedInterstitialAdMediationPlugin)
}
