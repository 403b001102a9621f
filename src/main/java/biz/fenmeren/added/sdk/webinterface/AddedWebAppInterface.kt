/*
 * Connects a web page shown in a WebView to native interstitial and interstitial video ads. The
 * page calls a load method with a JSON string holding an app key and a placement key. The method
 * builds the matching ad object, attaches a listener and starts loading. The listener reports
 * load, load failure and close back to the page by loading javascript: URLs on webView, so webView
 * must be set before any callback arrives or the report is skipped. A start method has effect only
 * after its load method has created the ad.
 */
package biz.fenmeren.added.sdk.webinterface

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView

import biz.fenmeren.added.sdk.ad.AddedInterstitialAd
import biz.fenmeren.added.sdk.ad.AddedInterstitialVideoAd
import biz.fenmeren.added.sdk.common.Logger
import biz.fenmeren.added.sdk.plugin.ErrorCode

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * This class is used to create communication between the webpage where the sdk
 * is integrated and native android.
 */
class AddedWebAppInterface(context: Context) {

    /**
     * This is the context used to create ads from.
     */
    private val context: Context = context

    /**
     * This reference can be used to call back the methods of web page once asset
     * has loaded. Once called back these methods can run a piece of javascript
     * embedded in the webpage.
     */
    var webView: WebView? = null

    /**
     * These references store the names of the javascript callbacks invoked on the
     * web page where sdk is integrated.
     */
    var onInterstitialAdLoadedCall: String = "onInterstitialAdLoaded"
    /**
     * Each of these names is inserted into the javascript: URL without escaping, so it must be a
     * callable expression that exists on the page.
     */
    var onInterstitialAdFailedToLoadCall: String = "onInterstitialAdFailedToLoad"
    var onInterstitialAdClosedCall: String = "onInterstitialAdClosed"
    var onInterstitialVideoAdLoadedCall: String = "onInterstitialVideoAdLoaded"
    var onInterstitialVideoAdFailedToLoadCall: String = "onInterstitialVideoAdFailedToLoad"
    var onInterstitialVideoAdClosedCall: String = "onInterstitialVideoAdClosed"

    /**
     * Parsing the json received from webpage.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * This reference can be used to create the Interstitial Ad.
     */
    var interstitialAd: AddedInterstitialAd? = null
    /**
     * Set before parsing and cleared on load, on load failure or on an exception during setup.
     * While it is true, further interstitial load calls return at once and are not queued.
     */
    private var isInterstitialAdLoading: Boolean = false

    /**
     * This reference can be used to create the Interstitial Video Ad.
     */
    var interstitialVideoAd: AddedInterstitialVideoAd? = null
    /**
     * Same guard for the video ad. It is cleared by the video listener's loaded and failed
     * callbacks or by the setup exception handler.
     */
    private var isInterstitialVideoAdLoading: Boolean = false

    /**
     * Renders a value as a javascript string literal for use in a javascript: url.
     */
    private fun jsString(value: String): String =
        JsonPrimitive(value).toString()
            .replace("%", "\\u0025")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")

    /**
     * Load an interstitial ad for the app key and placement key given as json
     * by the web page. Ignored while a previous load is still running.
     */
    @JavascriptInterface
    fun loadInterstitialAd(param: String) {
        Logger.d("loadInterstitialAd $param")
        if (isInterstitialAdLoading) {
            return
        }
        isInterstitialAdLoading = true
        try {
            // Unknown keys in the page's JSON are ignored. Malformed JSON throws and lands in the
            // catch below, which clears the flag so the page can retry.
            val params = json.decodeFromString<AddedWebAppInterfaceParam>(param)
            // Each successful load replaces the previous ad object, so a later startInterstitialAd
            // shows only the newest one.
            interstitialAd = AddedInterstitialAd(context, params.appKey, params.placementKey)
            interstitialAd?.setEventListener(object : AddedInterstitialAd.EventListener {
                override fun onInitialized() {
                    Logger.d("onInitialized")
                }

                override fun onAdLoaded() {
                    val appKey = interstitialAd?.getAppKey() ?: ""
                    val placementKey = interstitialAd?.getPlacementKey() ?: ""
                    webView?.loadUrl("javascript:${onInterstitialAdLoadedCall}(${jsString(appKey)}, ${jsString(placementKey)})")
                    Logger.d("onAdLoaded loadUrl: [javascript:$onInterstitialAdLoadedCall('$appKey', '$placementKey')]")
                    // Clearing the flag after the page is notified lets the page ask for another
                    // ad once this one is ready.
                    isInterstitialAdLoading = false
                }

                override fun onAdLoadFailed(errorCode: ErrorCode) {
                    val appKey = interstitialAd?.getAppKey() ?: ""
                    val placementKey = interstitialAd?.getPlacementKey() ?: ""
                    webView?.loadUrl("javascript:${onInterstitialAdFailedToLoadCall}(${jsString(appKey)}, ${jsString(placementKey)})")
                    Logger.d("onAdLoadFailed loadUrl: [javascript:$onInterstitialAdFailedToLoadCall('$appKey', '$placementKey')]")
                    // A failed load also clears the flag, so the page may retry from its failure
                    // callback. The error code is not passed to the page.
                    isInterstitialAdLoading = false
                }

                override fun onAdOpened() {
                    Logger.d("onAdOpened")
                }

                // Closing leaves the loading flag alone and only tells the page, which gets the
                // same two arguments as the load notification.
                override fun onAdClosed() {
                    val appKey = interstitialAd?.getAppKey() ?: ""
                    val placementKey = interstitialAd?.getPlacementKey() ?: ""
                    webView?.loadUrl("javascript:${onInterstitialAdClosedCall}(${jsString(appKey)}, ${jsString(placementKey)})")
                    Logger.d("onAdClosed loadUrl: [javascript:$onInterstitialAdClosedCall('$appKey', '$placementKey')]")
                }

                override fun onAdClicked() {
                    Logger.d("onAdClicked")
                }
            })
            // The load starts only after the listener is attached, so the listener is in place for
            // every event the load raises.
            interstitialAd?.loadAd()
        } catch (e: Exception) {
            Logger.e("loadInterstitialAd exception: $e")
            isInterstitialAdLoading = false
        }
    }

    /**
     * Display interstitial ad.
     */
    @JavascriptInterface
    fun startInterstitialAd() {
        Logger.d("startInterstitialAd")
        try {
            // Does nothing while no ad has been created. Exceptions from startAd are only logged
            // and never reported to the page.
            interstitialAd?.startAd()
        } catch (e: Exception) {
            Logger.e("startInterstitialAd exception: $e")
        }
    }

    /**
     * Load an interstitial video ad for the app key and placement key given as json
     * by the web page. Ignored while a previous load is still running.
     */
    @JavascriptInterface
    fun loadInterstitialVideoAd(param: String) {
        Logger.d("loadInterstitialVideoAd $param")
        if (isInterstitialVideoAdLoading) {
            return
        }
        // Set before parsing, so a second video load arriving during setup is also dropped.
        isInterstitialVideoAdLoading = true
        try {
            val params = json.decodeFromString<AddedWebAppInterfaceParam>(param)
            // Replaces any earlier video ad object. Only the newest one can be started.
            interstitialVideoAd = AddedInterstitialVideoAd(context, params.appKey, params.placementKey)
            interstitialVideoAd?.setEventListener(object : AddedInterstitialVideoAd.EventListener {
                override fun onInitialized() {
                    Logger.d("onInitialized")
                }

                override fun onAdLoaded() {
                    val appKey = interstitialVideoAd?.getAppKey() ?: ""
                    val placementKey = interstitialVideoAd?.getPlacementKey() ?: ""
                    // Reports to the page through the video callback names, with both arguments
                    // quoted by jsString as for the interstitial ad.
                    webView?.loadUrl("javascript:${onInterstitialVideoAdLoadedCall}(${jsString(appKey)}, ${jsString(placementKey)})")
                    Logger.d("onAdLoaded")
                    isInterstitialVideoAdLoading = false
                }

                override fun onAdLoadFailed(errorCode: ErrorCode) {
                    val appKey = interstitialVideoAd?.getAppKey() ?: ""
                    val placementKey = interstitialVideoAd?.getPlacementKey() ?: ""
                    webView?.loadUrl("javascript:${onInterstitialVideoAdFailedToLoadCall}(${jsString(appKey)}, ${jsString(placementKey)})")
                    Logger.d("onAdLoadFailed: $errorCode")
                    isInterstitialVideoAdLoading = false
                }

                override fun onAdOpened() {
                    Logger.d("onAdOpened")
                }

                // An open failure is only logged, and the page gets no callback for it.
                override fun onAdOpenFailed(errorCode: ErrorCode) {
                    Logger.d("onAdOpenFailed: $errorCode")
                }

                override fun onAdClosed() {
                    val appKey = interstitialVideoAd?.getAppKey() ?: ""
                    val placementKey = interstitialVideoAd?.getPlacementKey() ?: ""
                    webView?.loadUrl("javascript:${onInterstitialVideoAdClosedCall}(${jsString(appKey)}, ${jsString(placementKey)})")
                    Logger.d("onAdClosed loadUrl: [javascript:$onInterstitialVideoAdClosedCall('$appKey', '$placementKey')]")
                }

                override fun onAdClicked() {
                    Logger.d("onAdClicked")
                }
            })
            // Loading starts after the listener is set, matching the order used for the
            // interstitial ad.
            interstitialVideoAd?.loadAd()
        } catch (e: Exception) {
            Logger.e("loadInterstitialVideoAd exception: $e")
            // Clearing the flag here keeps a bad parameter string from blocking every later video
            // load.
            isInterstitialVideoAdLoading = false
        }
    }

    /**
     * Display interstitial video ad.
     */
    @JavascriptInterface
    fun startInterstitialVideoAd() {
        Logger.d("startInterstitialVideoAd")
        try {
            // This is a no-op unless loadInterstitialVideoAd has already built an ad object.
            // Failures are logged and not passed back to the page.
            interstitialVideoAd?.startAd()
        } catch (e: Exception) {
            Logger.e("startInterstitialVideoAd exception: $e")
        }
    }
}
