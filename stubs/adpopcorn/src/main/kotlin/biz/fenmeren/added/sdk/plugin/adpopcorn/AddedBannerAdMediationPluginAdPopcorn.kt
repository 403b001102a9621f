/*
 * Stand-in for AdPopcorn's banner plugin, which can't be had here. It is not the real network: a
 * start shows a placeholder block of the banner's size in the ad view, or fails with UNKNOWN when
 * the initializer was never run for its app key.
 */
package biz.fenmeren.added.sdk.plugin.adpopcorn

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import biz.fenmeren.added.sdk.plugin.AddedBannerAdMediationPlugin
import biz.fenmeren.added.sdk.plugin.AddedBannerAdMediationPluginAdditionalInfo
import biz.fenmeren.added.sdk.plugin.AddedBannerAdSize
import biz.fenmeren.added.sdk.plugin.BannerAdMediationAdapterEventListener
import biz.fenmeren.added.sdk.plugin.ErrorCode
import java.util.HashMap

class AddedBannerAdMediationPluginAdPopcorn(
    private val appKey: String,
    private val placementId: String
) : AddedBannerAdMediationPlugin {

    override val networkName: String = AdPopcornStandIn.NETWORK_NAME

    private var adSize = AddedBannerAdSize.FIXED_320_50
    private var adView: LinearLayout? = null
    private var eventListener: BannerAdMediationAdapterEventListener? = null
    private var shown: View? = null

    override fun providerPlacementAppKey(): String = appKey

    override fun providerPlacementId(): String = placementId

    override fun setCustomExtras(customExtras: HashMap<String, Any>) {
    }

    override fun setupBannerAd(
        context: Context,
        adSize: AddedBannerAdSize,
        adView: LinearLayout,
        eventListener: BannerAdMediationAdapterEventListener,
        additionalInfo: AddedBannerAdMediationPluginAdditionalInfo?
    ) {
        this.adSize = adSize
        this.adView = adView
        this.eventListener = eventListener
        Log.i(AdPopcornStandIn.TAG, "setup $placementId with $additionalInfo")
    }

    override fun startBannerAd() = AdPopcornStandIn.onMain {
        val listener = eventListener ?: return@onMain
        val adView = adView ?: return@onMain
        listener.onRequest(this)
        if (!AddedMediationPluginAdPopcornInitializer.isInitialized(appKey)) {
            listener.onLoadFail(this, ErrorCode.UNKNOWN)
            return@onMain
        }
        removeAd()
        val density = adView.resources.displayMetrics.density
        val (width, height) = when (adSize) {
            AddedBannerAdSize.FIXED_320_50 -> 320 to 50
            AddedBannerAdSize.FIXED_320_100 -> 320 to 100
            AddedBannerAdSize.FIXED_300_250 -> 300 to 250
            AddedBannerAdSize.DYNAMIC -> -1 to 50
        }
        val view = AdPopcornStandIn.placeholder(adView.context, placementId, AdPopcornStandIn.BANNER_COLOR) {
            eventListener?.onClick(this)
        }
        adView.addView(view, LinearLayout.LayoutParams(
            if (width < 0) LinearLayout.LayoutParams.MATCH_PARENT else (width * density).toInt(),
            (height * density).toInt()
        ))
        shown = view
        listener.onLoad(this)
        listener.onImpression(this)
    }

    override fun stopBannerAd() = AdPopcornStandIn.onMain { removeAd() }

    override fun onResumeBannerAd() {
    }

    override fun onPauseBannerAd() {
    }

    override fun internalStopBannerAd() = AdPopcornStandIn.onMain { removeAd() }

    override fun destroyBannerAd() = AdPopcornStandIn.onMain {
        removeAd()
        eventListener = null
    }

    private fun removeAd() {
        shown?.let { adView?.removeView(it) }
        shown = null
    }
}
