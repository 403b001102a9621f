/*
 * Contract for video banner plugins, parallel to the banner contract. Setup supplies the context,
 * the video size, the host layout, the listener and optional extra info. The other calls start,
 * stop, pause, resume and destroy the video banner.
 */
package biz.fenmeren.added.sdk.plugin

import android.content.Context
import android.widget.LinearLayout

interface AddedBannerVideoAdMediationPlugin : AddedAdMediationPluginBase {

  /**
   * additionalInfo defaults to null, so implementations can receive no customizations at all.
   */
  fun setupBannerVideoAd(
    context: Context,
    adSize: AddedBannerVideoAdSize,
    adView: LinearLayout,
    eventListener: BannerVideoAdMediationAdapterEventListener,
    additionalInfo: AddedBannerVideoAdMediationPluginAdditionalInfo? = null
  )

  fun startBannerVideoAd()

  fun stopBannerVideoAd()

  fun onResumeBannerVideoAd()

  fun onPauseBannerVideoAd()

  fun internalStopBannerVideoAd()

  fun destroyBannerVideoAd()

}
