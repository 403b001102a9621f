/*
 * Unlike the other plugin interfaces here, this one does not extend AddedAdMediationPluginBase. It
 * declares its own network name, placement key and id getters, a validity check, and a
 * java.util.HashMap of nullable extras, and loadSplashAd receives the context and view again.
 */
package biz.fenmeren.added.sdk.plugin

import android.content.Context
import android.widget.LinearLayout

import java.util.HashMap

interface AddedSplashAdMediationPlugin {
    fun getNetworkName(): String

    fun providerPlacementAppKey(): String

    fun providerPlacementId(): String

    fun checkValidMediation()

    fun setCustomExtras(customExtras: HashMap<String, Any?>)

    fun setupSplashAd(
        context: Context,
        adView: LinearLayout,
        eventListener: SplashAdMediationAdapterEventListener
    )

    fun loadSplashAd(context: Context, adView: LinearLayout)

    fun destroySplashAd()
}
