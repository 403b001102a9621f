/*
 * Adapts the SDK's own one-line ad network to the mediation plugin interface. setupOneLineAd must
 * run first: it clears the host view, adds an inner row, creates the text and web views and stores
 * the listener, all of which startOneLineAd needs. startOneLineAd fetches campaign data on an IO
 * coroutine and reports load or failure. It then switches to the main thread and shows the first
 * campaign either as HTML in the web view or as its first title in the text view. destroyOneLineAd
 * empties the inner row again and destroys the web view.
 */
package biz.fenmeren.added.sdk.plugin.added

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import biz.fenmeren.added.sdk.AddedCore
import biz.fenmeren.added.sdk.ad.AddedWebView
import biz.fenmeren.added.sdk.common.Logger
import biz.fenmeren.added.sdk.common.isFullyVisible
import biz.fenmeren.added.sdk.plugin.AddedOneLineAdMediationPlugin
import biz.fenmeren.added.sdk.plugin.AddedOneLineAdMediationPluginAdditionalInfo
import biz.fenmeren.added.sdk.plugin.ErrorCode
import biz.fenmeren.added.sdk.plugin.OneLineAdMediationAdapterEventListener
import biz.fenmeren.added.sdk.util.RequestCampaignDataResponse
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Mediation adapter bound to one appKey and placementId pair, both returned unchanged to the
 * mediation layer.
 */
class AddedOneLineMediationPluginSelf(
    private val appKey: String,
    private val placementId: String
) : AddedOneLineAdMediationPlugin {

    init {
        Logger.i("$appKey:$placementId")
    }

    /**
     * These fields are assigned only in setupOneLineAd, so calling startOneLineAd or
     * destroyOneLineAd before it throws UninitializedPropertyAccessException.
     */
    private lateinit var eventListener: OneLineAdMediationAdapterEventListener
    private lateinit var linearLayout: LinearLayout
    private lateinit var addedOneLineAd: TextView
    private lateinit var addedOneLineAdWeb: AddedWebView

    /**
     * Fixed name that identifies this network to the mediation layer.
     */
    override val networkName: String
        get() = "ADDED"

    override fun providerPlacementAppKey(): String {
        return appKey
    }

    override fun providerPlacementId(): String {
        return placementId
    }

    override fun setCustomExtras(customExtras: HashMap<String, Any>) {

    }

    override fun setupOneLineAd(
        context: Context,
        adView: LinearLayout,
        eventListener: OneLineAdMediationAdapterEventListener,
        additionalInfo: AddedOneLineAdMediationPluginAdditionalInfo?
    ) {
        Logger.i("$appKey:$placementId")

        // Drops any views from an earlier setup, so only the new row remains in adView.
        adView.removeAllViewsInLayout()
        adView.removeAllViews()

        linearLayout = LinearLayout(context)
        adView.addView(linearLayout)
        // The params are non-null here because addView has already given the row default params
        // from adView; the row then fills the width and wraps its height.
        linearLayout.layoutParams = linearLayout.layoutParams.apply {
            width = LinearLayout.LayoutParams.MATCH_PARENT
            height = LinearLayout.LayoutParams.WRAP_CONTENT
        }
        // Both views are created here but attached only in startOneLineAd, once the campaign shows
        // which one is needed.
        addedOneLineAd = TextView(context)
        addedOneLineAdWeb = AddedWebView(context)

        this.eventListener = eventListener

    }

    override fun loadOneLineAd() {
        TODO("Not yet implemented")
    }

    override fun startOneLineAd() {

        // Fetches the core registered for this appKey; the requester it returns performs the
        // network call.
        val core = AddedCore.getInstance(appKey)
        val requester = core.requester()

        CoroutineScope(Dispatchers.IO).launch {

            // onLoad fires on the IO thread before any view is filled. Any Throwable is reported
            // as NETWORK_ERROR and yields null, so nothing is rendered.
            val response: RequestCampaignDataResponse? = try {
                val result = requester.requestOneLineAd(
                    appKey,
                    placementId
                )
                eventListener.onLoad(this@AddedOneLineMediationPluginSelf)
                result

            } catch (e: Throwable) {
                Logger.e("Failed to requestOneLineAd $e")
                eventListener.onLoadFail(this@AddedOneLineMediationPluginSelf, ErrorCode.NETWORK_ERROR)
                null
            }

            // View updates must run on the main thread, so rendering is posted there.
            CoroutineScope(Dispatchers.Main).launch {
                // Only the first campaign is used; a null response or an empty campaign list
                // leaves the row empty.
                if (response != null && !response.campaigns.isEmpty()) {
                    if (response.campaigns[0].isWeb) {
                        Logger.i("isWeb")
                            addedOneLineAdWeb.loadData(
                                response.campaigns[0].webData ?: "placeholder",
                                "text/html",
                                "UTF-8"
                            )
                            linearLayout.addView(addedOneLineAdWeb)
                    }else{

                        linearLayout.addView(addedOneLineAd)
                        // For text campaigns, only the first entry of titles is displayed.
                        addedOneLineAd.text = response.campaigns[0].titles[0]
                        addedOneLineAd.setOnClickListener {
                            eventListener.onClick(this@AddedOneLineMediationPluginSelf)
                        }

                        // Reports an impression if the ad is fully visible after one second.
                        CoroutineScope(Dispatchers.Main).launch {
                            // Suspends on the main thread for the one-second wait, so the view is
                            // measured where the UI changes it.
                            delay(1000L)
                            if (addedOneLineAd.isFullyVisible()) {
                                eventListener.onImpression(this@AddedOneLineMediationPluginSelf)
                            }
                        }
                    }

                }
            }
        }
    }

    override fun onResumeOneLineAd() {
    }

    override fun onPauseOneLineAd() {
    }

    override fun internalStopOneLineAd() {
    }

    /**
     * Removes the ad views from the inner row, while the row itself stays attached to adView, and
     * destroys the web view; a new setup makes a new one.
     */
    override fun destroyOneLineAd() {
        linearLayout.removeAllViewsInLayout()
        linearLayout.removeAllViews()
        addedOneLineAdWeb.destroy()
    }
}
