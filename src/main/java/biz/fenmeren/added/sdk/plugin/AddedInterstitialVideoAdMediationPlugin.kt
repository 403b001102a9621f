/*
 * Declares what an interstitial video ad network adapter must implement: setup takes the context,
 * the event listener and optional extra info, followed by load, start, pause and resume
 * forwarding, and destroy.
 */
package biz.fenmeren.added.sdk.plugin

import android.content.Context

interface AddedInterstitialVideoAdMediationPlugin : AddedAdMediationPluginBase {
    fun setupInterstitialVideoAd(
        context: Context,
        eventListener: InterstitialVideoAdMediationAdapterEventListener,
        additionalInfo: AddedInterstitialVideoAdMediationPluginAdditionalInfo? = null
    )

    fun loadInterstitialVideoAd()

    fun startInterstitialVideoAd()

    fun onResumeInterstitialVideoAd()

    fun onPauseInterstitialVideoAd()

    fun destroyInterstitialVideoAd()
}
