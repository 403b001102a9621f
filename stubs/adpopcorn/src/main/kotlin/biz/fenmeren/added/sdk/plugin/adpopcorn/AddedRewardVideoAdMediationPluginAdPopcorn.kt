/*
 * Stand-in for AdPopcorn's reward video plugin, which can't be had here. It is not the real
 * network: a load fills at once unless the initializer was never run for its app key, and a start
 * shows the placeholder in a full-screen dialog over the activity; closing it completes the play.
 */
package biz.fenmeren.added.sdk.plugin.adpopcorn

import android.content.Context
import android.util.Log
import biz.fenmeren.added.sdk.plugin.AddedRewardVideoAdMediationPlugin
import biz.fenmeren.added.sdk.plugin.AddedRewardVideoAdMediationPluginAdditionalInfo
import biz.fenmeren.added.sdk.plugin.RewardVideoAdMediationAdapterEventListener
import java.util.HashMap

class AddedRewardVideoAdMediationPluginAdPopcorn(
    private val appKey: String,
    private val placementId: String
) : AddedRewardVideoAdMediationPlugin {

    override val networkName: String = AdPopcornStandIn.NETWORK_NAME

    private var context: Context? = null
    private var eventListener: RewardVideoAdMediationAdapterEventListener? = null
    private val ad = AdPopcornFullScreenAd(appKey, placementId, AdPopcornStandIn.REWARD_VIDEO_COLOR)

    override fun providerPlacementAppKey(): String = appKey

    override fun providerPlacementId(): String = placementId

    override fun setCustomExtras(customExtras: HashMap<String, Any>) {
    }

    override fun setupRewardVideoAd(
        context: Context,
        eventListener: RewardVideoAdMediationAdapterEventListener,
        additionalInfo: AddedRewardVideoAdMediationPluginAdditionalInfo?
    ) {
        this.context = context
        this.eventListener = eventListener
        Log.i(AdPopcornStandIn.TAG, "setup $placementId with $additionalInfo")
    }

    override fun loadRewardVideoAd() = ad.load(
        { eventListener?.onRequest(this) },
        { eventListener?.onLoad(this) },
        { eventListener?.onLoadFail(this, it) }
    )

    override fun startRewardVideoAd() = ad.show(
        context,
        {
            eventListener?.onOpen(this)
            eventListener?.onImpression(this)
        },
        { eventListener?.onOpenFail(this, it) },
        { eventListener?.onClick(this) },
        {
            eventListener?.onPlayComplete(this)
            eventListener?.onClose(this)
        }
    )

    override fun onPlayCompleteRewardVideoAd() {
        Log.i(AdPopcornStandIn.TAG, "reward given for $placementId")
    }

    override fun onResumeRewardVideoAd() {
    }

    override fun onPauseRewardVideoAd() {
    }

    override fun destroyRewardVideoAd() {
        eventListener = null
        ad.destroy()
    }
}
