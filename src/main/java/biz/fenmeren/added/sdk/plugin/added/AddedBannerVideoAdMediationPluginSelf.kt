/*
 * Puts the SDK's own banner video ad behind the mediation plugin interface. setupBannerVideoAd
 * builds a vertical LinearLayout inside the host view, holding a hidden VideoView.
 * startBannerVideoAd fetches campaign data on an IO coroutine, then shows the view and starts its
 * playback on the main thread. The lateinit fields are filled only by setup, so setup must run
 * before start, stop, pause or resume. Load, failure, click and impression results all go back
 * through the stored listener.
 */
package biz.fenmeren.added.sdk.plugin.added

import android.content.Context
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.VideoView
import biz.fenmeren.added.sdk.AddedCore
import biz.fenmeren.added.sdk.common.Logger
import biz.fenmeren.added.sdk.common.isFullyVisible
import biz.fenmeren.added.sdk.plugin.AddedBannerVideoAdMediationPlugin
import biz.fenmeren.added.sdk.plugin.AddedBannerVideoAdMediationPluginAdditionalInfo
import biz.fenmeren.added.sdk.plugin.AddedBannerVideoAdSize
import biz.fenmeren.added.sdk.plugin.BannerVideoAdMediationAdapterEventListener
import biz.fenmeren.added.sdk.plugin.ErrorCode
import biz.fenmeren.added.sdk.util.RequestCampaignDataResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Both constructor values are logged by their first four characters, so each must be at least four
 * characters long, or substring throws StringIndexOutOfBoundsException during construction.
 */
class AddedBannerVideoAdMediationPluginSelf(
    private val appKey: String,
    private val placementId: String
) : AddedBannerVideoAdMediationPlugin {
    /**
     * These three fields are assigned only in setupBannerVideoAd; reading any of them earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var addedBannerVideoAd: VideoView
    lateinit var eventListener: BannerVideoAdMediationAdapterEventListener
    lateinit var linearLayout: LinearLayout

    init {
        Logger.d("${appKey.substring(0, 4)}:${placementId.substring(0, 4)}")
    }

    override val networkName: String = "ADDED"

    override fun providerPlacementAppKey(): String {
        return appKey
    }

    override fun providerPlacementId(): String {
        return placementId
    }

    override fun setupBannerVideoAd(
        context: Context,
        adSize: AddedBannerVideoAdSize,
        adView: LinearLayout,
        eventListener: BannerVideoAdMediationAdapterEventListener,
        additionalInfo: AddedBannerVideoAdMediationPluginAdditionalInfo?
    ) {
        Logger.i("${appKey.substring(0, 4)}:${placementId.substring(0, 4)}")

        this.eventListener = eventListener

        // Clears whatever the host view held before, so a repeated setup leaves only the new
        // layout.
        adView.removeAllViewsInLayout()
        adView.removeAllViews()

        linearLayout = LinearLayout(context)
        linearLayout.orientation = LinearLayout.VERTICAL
        adView.addView(linearLayout)
        // The params are read after addView because addView gives default params to a child that
        // has none; read before it, they would be null.
        val params = linearLayout.layoutParams
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        linearLayout.layoutParams = params

        Logger.d("creating VideoView instance ${appKey.substring(0, 4)}:${placementId.substring(0, 4)}")

        addedBannerVideoAd = VideoView(context)

        linearLayout.addView(addedBannerVideoAd)
        val videoParams = addedBannerVideoAd.layoutParams
        videoParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        videoParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        addedBannerVideoAd.layoutParams = videoParams
        linearLayout.gravity = Gravity.CENTER
        linearLayout.visibility = View.VISIBLE
        adView.gravity = Gravity.CENTER
        adView.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the video's layout space while nothing is shown yet.
        addedBannerVideoAd.visibility = View.INVISIBLE

        Logger.d("visibility ${addedBannerVideoAd.visibility}")
    }

    override fun startBannerVideoAd() {
        val core = AddedCore.getInstance(appKey)
        val requester = core.requester()

        CoroutineScope(Dispatchers.IO).launch {
            // onLoad fires on the IO thread as soon as the request returns, before the campaign
            // list is checked. Any Throwable becomes NETWORK_ERROR and a null response.
            val requestResponse: RequestCampaignDataResponse? = try {
                val response = requester.requestBannerVideoAd(appKey, placementId)
                eventListener.onLoad(this@AddedBannerVideoAdMediationPluginSelf)
                response
            } catch (e: Throwable) {
                Logger.e("Failed to requestBannerVideoAd $e")
                eventListener.onLoadFail(this@AddedBannerVideoAdMediationPluginSelf, ErrorCode.NETWORK_ERROR)
                null
            }

            CoroutineScope(Dispatchers.Main).launch {
                // A null response or an empty campaign list leaves the view untouched and reports
                // nothing further.
                if (requestResponse != null && requestResponse.campaigns.isNotEmpty()) {
                    // The video view is already attached during setup
                    if (addedBannerVideoAd.parent == null) {
                        linearLayout.addView(addedBannerVideoAd)
                    }
                    addedBannerVideoAd.setVideoURI(Uri.parse("https://file-examples.com/wp-content/storage/2017/04/file_example_MP4_1920_18MG.mp4"))
                    addedBannerVideoAd.visibility = View.VISIBLE
                    addedBannerVideoAd.start()

                    addedBannerVideoAd.setOnClickListener {
                        eventListener.onClick(this@AddedBannerVideoAdMediationPluginSelf)
                    }

                    // Report an impression if the video is fully visible after a short delay
                    CoroutineScope(Dispatchers.Main).launch {
                        // Waits 1000 ms on the main thread, then reports an impression only if the
                        // view counts as fully visible at that moment; no later check follows.
                        delay(1000)
                        if (addedBannerVideoAd.isFullyVisible()) {
                            eventListener.onImpression(this@AddedBannerVideoAdMediationPluginSelf)
                        }
                    }
                }
            }
        }

    }

    override fun stopBannerVideoAd() {
        addedBannerVideoAd.stopPlayback()
    }

    override fun onResumeBannerVideoAd() {
        addedBannerVideoAd.start()
    }

    /**
     * Pausing keeps the player, so onResumeBannerVideoAd's start on the same view plays on.
     */
    override fun onPauseBannerVideoAd() {
        addedBannerVideoAd.pause()
    }

    override fun internalStopBannerVideoAd() {
        addedBannerVideoAd.stopPlayback()
    }

    override fun destroyBannerVideoAd() {
        // The isInitialized check lets destroy run without UninitializedPropertyAccessException
        // even when setup never ran.
        if (this::addedBannerVideoAd.isInitialized) {

        }
    }

    override fun setCustomExtras(customExtras: HashMap<String, Any>) {
    }
}
