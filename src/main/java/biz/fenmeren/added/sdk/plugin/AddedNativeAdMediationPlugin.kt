/*
 * Declares what a native ad adapter must implement to render into a FrameLayout the caller
 * supplies. Setup takes the context, the view, the listener and optional extra info, and
 * setBindingIds maps layout view ids to ad fields. The remaining methods cover start and stop,
 * pause and resume forwarding, an internal stop, and destroy.
 */
package biz.fenmeren.added.sdk.plugin

import android.content.Context
import android.widget.FrameLayout

interface AddedNativeAdMediationPlugin : AddedAdMediationPluginBase {
    fun setupNativeAd(
        context: Context,
        adView: FrameLayout,
        eventListener: NativeAdMediationAdapterEventListener,
        additionalInfo: AddedNativeAdMediationPluginAdditionalInfo? = null
    )

    /**
     * containerLayoutId is required, while the title, description, icon, image and call-to-action
     * ids are nullable and may each be passed as null.
     */
    fun setBindingIds(
        containerLayoutId: Int,
        titleId: Int?,
        descriptionId: Int?,
        iconId: Int?,
        imageId: Int?,
        callToActionId: Int?
    )

    fun startNativeAd()

    fun stopNativeAd()

    fun onResumeNativeAd()

    fun onPauseNativeAd()

    fun internalStopNativeAd()

    fun destroyNativeAd()
}
