/*
 * Stand-in for AdPopcorn's interstitial plugin, which can't be had here. It is not the real
 * network: a load fills at once unless the initializer was never run for its app key, and a start
 * shows the placeholder in a full-screen dialog over the activity.
 */
package biz.fenmeren.added.sdk.plugin.adpopcorn

import android.content.Context
import android.util.Log
import biz.fenmeren.added.sdk.plugin.AddedInterstitialAdMediationPlugin
import biz.fenmeren.added.sdk.plugin.AddedInterstitialAdMediationPluginAdditionalInfo
import biz.fenmeren.added.sdk.plugin.InterstitialAdMediationAdapterEventListener
import java.util.HashMap

class AddedInterstitialAdMediationPluginAdPopcorn(
    private val appKey: String,
    private val placementId: String
) : AddedInterstitialAdMediationPlugin {

    override val networkName: String = AdPopcornStandIn.NETWORK_NAME

    private var context: Context? = null
    private var eventListener: InterstitialAdMediationAdapterEventListener? = null
    private val ad = AdPopcornFullScreenAd(appKey, placementId, AdPopcornStandIn.INTERSTITIAL_COLOR)

    override fun providerPlacementAppKey(): String = appKey

    override fun providerPlacementId(): String = placementId

    override fun setCustomExtras(customExtras: HashMap<String, Any>) {
    }

    override fun setupInterstitialAd(
        context: Context,
        eventListener: InterstitialAdMediationAdapterEventListener,
        additionalInfo: AddedInterstitialAdMediationPluginAdditionalInfo?
    ) {
        this.context = context
        this.eventListener = eventListener
        Log.i(AdPopcornStandIn.TAG, "setup $placementId with $additionalInfo")
    }

    override fun loadInterstitialAd() = ad.load(
        { eventListener?.onRequest(this) },
        { eventListener?.onLoad(this) },
        { eventListener?.onLoadFail(this, it) }
    )

    override fun startInterstitialAd() = ad.show(
        context,
        {
            eventListener?.onOpen(this)
            eventListener?.onImpression(this)
        },
        { eventListener?.onOpenFail(this, it) },
        { eventListener?.onClick(this) },
        { eventListener?.onClose(this) }
    )

    override fun onResumeInterstitialAd() {
    }

    override fun onPauseInterstitialAd() {
    }

    override fun destroyInterstitialAd() {
        eventListener = null
        ad.destroy()
    }
}
