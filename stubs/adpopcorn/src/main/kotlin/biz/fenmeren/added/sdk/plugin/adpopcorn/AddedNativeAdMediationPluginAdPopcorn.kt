/*
 * Stand-in for AdPopcorn's native plugin, which can't be had here. It is not the real network: a
 * start inflates the app's container layout and fills the bound views with placeholder text and a
 * solid colour, or shows the plain placeholder block when no binding ids were given.
 */
package biz.fenmeren.added.sdk.plugin.adpopcorn

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import biz.fenmeren.added.sdk.plugin.AddedNativeAdMediationPlugin
import biz.fenmeren.added.sdk.plugin.AddedNativeAdMediationPluginAdditionalInfo
import biz.fenmeren.added.sdk.plugin.ErrorCode
import biz.fenmeren.added.sdk.plugin.NativeAdMediationAdapterEventListener
import java.util.HashMap

class AddedNativeAdMediationPluginAdPopcorn(
    private val appKey: String,
    private val placementId: String
) : AddedNativeAdMediationPlugin {

    override val networkName: String = AdPopcornStandIn.NETWORK_NAME

    private var adView: FrameLayout? = null
    private var eventListener: NativeAdMediationAdapterEventListener? = null
    private var containerLayoutId: Int? = null
    private var textIds = mapOf<Int?, String>()
    private var colourIds = listOf<Int?>()
    private var callToActionId: Int? = null
    private var shown: View? = null

    override fun providerPlacementAppKey(): String = appKey

    override fun providerPlacementId(): String = placementId

    override fun setCustomExtras(customExtras: HashMap<String, Any>) {
    }

    override fun setupNativeAd(
        context: Context,
        adView: FrameLayout,
        eventListener: NativeAdMediationAdapterEventListener,
        additionalInfo: AddedNativeAdMediationPluginAdditionalInfo?
    ) {
        this.adView = adView
        this.eventListener = eventListener
        Log.i(AdPopcornStandIn.TAG, "setup $placementId with $additionalInfo")
    }

    override fun setBindingIds(
        containerLayoutId: Int,
        titleId: Int?,
        descriptionId: Int?,
        iconId: Int?,
        imageId: Int?,
        callToActionId: Int?
    ) {
        this.containerLayoutId = containerLayoutId
        this.textIds = mapOf(
            titleId to "AdPopcorn test ad",
            descriptionId to "Placement $placementId",
            callToActionId to "Open"
        )
        this.colourIds = listOf(iconId, imageId)
        this.callToActionId = callToActionId
    }

    override fun startNativeAd() = AdPopcornStandIn.onMain {
        val listener = eventListener ?: return@onMain
        val adView = adView ?: return@onMain
        listener.onRequest(this)
        if (!AddedMediationPluginAdPopcornInitializer.isInitialized(appKey)) {
            listener.onLoadFail(this, ErrorCode.UNKNOWN)
            return@onMain
        }
        removeAd()
        val click = { eventListener?.onClick(this); Unit }
        val view = containerLayoutId?.let { layoutId ->
            LayoutInflater.from(adView.context).inflate(layoutId, adView, false).apply {
                textIds.forEach { (id, text) -> id?.let { (findViewById<View>(it) as? TextView)?.text = text } }
                colourIds.forEach { id -> id?.let { findViewById<View>(it)?.setBackgroundColor(AdPopcornStandIn.NATIVE_COLOR) } }
                callToActionId?.let { findViewById<View>(it)?.setOnClickListener { click() } }
                setOnClickListener { click() }
            }
        } ?: AdPopcornStandIn.placeholder(adView.context, placementId, AdPopcornStandIn.NATIVE_COLOR, click)
        adView.addView(view)
        shown = view
        listener.onLoad(this)
        listener.onImpression(this)
    }

    override fun stopNativeAd() = AdPopcornStandIn.onMain { removeAd() }

    override fun onResumeNativeAd() {
    }

    override fun onPauseNativeAd() {
    }

    override fun internalStopNativeAd() = AdPopcornStandIn.onMain { removeAd() }

    override fun destroyNativeAd() = AdPopcornStandIn.onMain {
        removeAd()
        eventListener = null
    }

    private fun removeAd() {
        shown?.let { adView?.removeView(it) }
        shown = null
    }
}
