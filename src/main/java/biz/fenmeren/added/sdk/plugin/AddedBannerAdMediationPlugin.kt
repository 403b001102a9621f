/*
 * Contract for banner ad plugins. Setup supplies the context, size, host layout, event listener
 * and optional parsed customizations, and the remaining calls start, stop, pause, resume and
 * destroy the ad.
 */
package biz.fenmeren.added.sdk.plugin

import android.content.Context
import android.widget.LinearLayout

interface AddedBannerAdMediationPlugin : AddedAdMediationPluginBase {

    fun setupBannerAd(
      context: Context,
      adSize: AddedBannerAdSize,
      adView: LinearLayout,
      eventListener: BannerAdMediationAdapterEventListener,
      additionalInfo: AddedBannerAdMediationPluginAdditionalInfo? = null
    )

    fun startBannerAd()

    fun stopBannerAd()

    fun onResumeBannerAd()

    fun onPauseBannerAd()

    fun internalStopBannerAd()

    fun destroyBannerAd()

}
