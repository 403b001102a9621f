/*
 * Stand-in for AdPopcorn's interstitial video plugin, which can't be had here. It is not the real
 * network: a load fills at once unless the initializer was never run for its app key, and a start
 * shows the placeholder in a full-screen dialog over the activity.
 */
package biz.fenmeren.added.sdk.plugin.adpopcorn

import android.content.Context
import android.util.Log
import biz.fenmeren.added.sdk.plugin.AddedInterstitialVideoAdMediationPlugin
import biz.fenmeren.added.sdk.plugin.AddedInterstitialVideoAdMediationPluginAdditionalInfo
import biz.fenmeren.added.sdk.plugin.InterstitialVideoAdMediationAdapterEventListener
import java.util.HashMap

class AddedInterstitialVideoAdMediationPluginAdPopcorn(
    private val appKey: String,
    private val placementId: String
) : AddedInterstitialVideoAdMediationPlugin {

    override val networkName: String = AdPopcornStandIn.NETWORK_NAME

    private var context: Context? = null
    private var eventListener: InterstitialVideoAdMediationAdapterEventListener? = null
    private val ad = AdPopcornFullScreenAd(appKey, placementId, AdPopcornStandIn.INTERSTITIAL_VIDEO_COLOR)

    override fun providerPlacementAppKey(): String = appKey

    override fun providerPlacementId(): String = placementId

    override fun setCustomExtras(customExtras: HashMap<String, Any>) {
    }

    override fun setupInterstitialVideoAd(
        context: Context,
        eventListener: InterstitialVideoAdMediationAdapterEventListener,
        additionalInfo: AddedInterstitialVideoAdMediationPluginAdditionalInfo?
    ) {
        this.context = context
        this.eventListener = eventListener
        Log.i(AdPopcornStandIn.TAG, "setup $placementId with $additionalInfo")
    }

    override fun loadInterstitialVideoAd() = ad.load(
        { eventListener?.onRequest(this) },
        { eventListener?.onLoad(this) },
        { eventListener?.onLoadFail(this, it) }
    )

    override fun startInterstitialVideoAd() = ad.show(
        context,
        {
            eventListener?.onOpen(this)
            eventListener?.onImpression(this)
        },
        { eventListener?.onOpenFail(this, it) },
        { eventListener?.onClick(this) },
        { eventListener?.onClose(this) }
    )

    override fun onResumeInterstitialVideoAd() {
    }

    override fun onPauseInterstitialVideoAd() {
    }

    override fun destroyInterstitialVideoAd() {
        eventListener = null
        ad.destroy()
    }
}
