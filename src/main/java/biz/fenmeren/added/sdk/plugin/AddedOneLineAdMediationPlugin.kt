/*
 * Declares what a one-line ad adapter must implement to draw into the caller's LinearLayout: setup
 * with the context, the view, the listener and optional extra info, then load, start, pause and
 * resume, an internal stop, and destroy.
 */
package biz.fenmeren.added.sdk.plugin

import android.content.Context
import android.widget.LinearLayout

interface AddedOneLineAdMediationPlugin : AddedAdMediationPluginBase {
    fun setupOneLineAd(
        context: Context,
        adView: LinearLayout,
        eventListener: OneLineAdMediationAdapterEventListener,
        additionalInfo: AddedOneLineAdMediationPluginAdditionalInfo? = null
    )

    fun loadOneLineAd()

    fun startOneLineAd()

    fun onResumeOneLineAd()

    fun onPauseOneLineAd()

    fun internalStopOneLineAd()

    fun destroyOneLineAd()
}
