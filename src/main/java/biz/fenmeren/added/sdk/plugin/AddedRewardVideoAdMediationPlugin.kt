/*
 * Declares what a reward video ad adapter must implement: setup, load and start calls, a separate
 * hook for play completion, pause and resume forwarding, and destroy.
 */
package biz.fenmeren.added.sdk.plugin

import android.content.Context

interface AddedRewardVideoAdMediationPlugin : AddedAdMediationPluginBase {
    fun setupRewardVideoAd(
        context: Context,
        eventListener: RewardVideoAdMediationAdapterEventListener,
        additionalInfo: AddedRewardVideoAdMediationPluginAdditionalInfo? = null
    )

    fun loadRewardVideoAd()

    fun startRewardVideoAd()

    fun onPlayCompleteRewardVideoAd()

    fun onResumeRewardVideoAd()

    fun onPauseRewardVideoAd()

    fun destroyRewardVideoAd()
}
