/*
 * Contract for interstitial ad plugins. Setup supplies the context, the listener and optional
 * extra info. loadInterstitialAd is a separate call from startInterstitialAd, and pause, resume
 * and destroy follow the host lifecycle.
 */
package biz.fenmeren.added.sdk.plugin

import android.content.Context

interface AddedInterstitialAdMediationPlugin : AddedAdMediationPluginBase {

    fun setupInterstitialAd(
      context: Context,
      eventListener: InterstitialAdMediationAdapterEventListener,
      additionalInfo: AddedInterstitialAdMediationPluginAdditionalInfo? = null
    )

    fun loadInterstitialAd()

    fun startInterstitialAd()

    fun onResumeInterstitialAd()

    fun onPauseInterstitialAd()

    fun destroyInterstitialAd()

}
