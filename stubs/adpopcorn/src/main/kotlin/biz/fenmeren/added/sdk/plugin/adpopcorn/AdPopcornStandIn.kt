/*
 * Stand-in for the AdPopcorn ad network, shared by its stand-in plugins. It is not the real
 * network: every ad is a plain placeholder, one solid-coloured block saying it is an AdPopcorn test
 * ad and naming the placement id, and interstitials show it in a full-screen dialog. Each plugin
 * logs the additional info it is set up with, the targeting its requests would carry.
 */
package biz.fenmeren.added.sdk.plugin.adpopcorn

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import biz.fenmeren.added.sdk.plugin.ErrorCode

internal object AdPopcornStandIn {
    const val TAG = "AdPopcornStandIn"
    const val NETWORK_NAME = "ADPOPCORN"

    val BANNER_COLOR = Color.rgb(0x1E, 0x5A, 0xA8)
    val NATIVE_COLOR = Color.rgb(0x2E, 0x7D, 0x32)
    val INTERSTITIAL_COLOR = Color.rgb(0x6A, 0x1B, 0x9A)
    val INTERSTITIAL_VIDEO_COLOR = Color.rgb(0xAD, 0x14, 0x57)
    val REWARD_VIDEO_COLOR = Color.rgb(0xBF, 0x36, 0x0C)

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Callbacks go to the main thread, wherever the SDK called from.
     */
    fun onMain(block: () -> Unit) {
        mainHandler.post(block)
    }

    fun placeholder(context: Context, placementId: String, color: Int, onClick: () -> Unit): TextView =
        TextView(context).apply {
            text = "AdPopcorn test ad\n$placementId"
            setTextColor(Color.WHITE)
            setBackgroundColor(color)
            gravity = Gravity.CENTER
            setOnClickListener { onClick() }
        }
}

/**
 * One full-screen ad: loaded, then shown once in a dialog with a close button. Every event is
 * reported on the main thread.
 */
internal class AdPopcornFullScreenAd(
    private val appKey: String,
    private val placementId: String,
    private val color: Int
) {
    private var loaded = false
    private var dialog: Dialog? = null

    /**
     * Fills the request only when the initializer was run for the app key.
     */
    fun load(onRequest: () -> Unit, onLoad: () -> Unit, onLoadFail: (ErrorCode) -> Unit) = AdPopcornStandIn.onMain {
        onRequest()
        loaded = AddedMediationPluginAdPopcornInitializer.isInitialized(appKey)
        if (loaded) onLoad() else onLoadFail(ErrorCode.UNKNOWN)
    }

    /**
     * Shows the loaded ad over the activity; with no loaded ad or no activity to show it on, the
     * open fails with NO_AD.
     */
    fun show(
        context: Context?,
        onOpen: () -> Unit,
        onOpenFail: (ErrorCode) -> Unit,
        onClick: () -> Unit,
        onDismiss: () -> Unit
    ) = AdPopcornStandIn.onMain {
        val activity = context as? Activity
        if (!loaded || activity == null || activity.isFinishing) {
            onOpenFail(ErrorCode.NO_AD)
            return@onMain
        }
        loaded = false
        val shown = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(
                AdPopcornStandIn.placeholder(activity, placementId, color, onClick),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
            )
            addView(Button(activity).apply {
                text = "Close"
                setOnClickListener { shown.dismiss() }
            })
        }
        shown.setContentView(content)
        shown.setOnDismissListener {
            dialog = null
            onDismiss()
        }
        dialog = shown
        shown.show()
        onOpen()
    }

    fun destroy() = AdPopcornStandIn.onMain {
        loaded = false
        dialog?.setOnDismissListener(null)
        dialog?.dismiss()
        dialog = null
    }
}
