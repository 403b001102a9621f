/*
 * The example app: initializes the SDK, shows the banner of its layout and an interstitial, and
 * prints what each listener receives.
 */
package biz.fenmeren.added.example

import android.app.Activity
import android.os.Bundle
import biz.fenmeren.added.sdk.Added
import biz.fenmeren.added.sdk.AddedSdkInitializeListener
import biz.fenmeren.added.sdk.ad.AddedBannerAdView
import biz.fenmeren.added.sdk.ad.AddedInterstitialAd
import biz.fenmeren.added.sdk.plugin.ErrorCode

/**
 * Sets up both placements in onCreate and passes its own resume, pause and destroy steps on to the
 * matching calls of Added.
 */
class MainActivity : Activity() {

    /**
     * Assigned in onCreate and held as a field for the life of the activity; reading it before
     * onCreate runs throws UninitializedPropertyAccessException.
     */
    private lateinit var interstitial: AddedInterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The placements below are made and started right after this call, without waiting for the
        // listener; the SDK's own tests show a placement started before initialization running
        // once its setup arrives.
        Added.initialize(this, APP_KEY, object : AddedSdkInitializeListener {
            override fun onInitializeFinished(appKey: String) {
                println("example: Added initialized for $appKey")
            }
        })

        setContentView(R.layout.activity_main)
        // The !! and the type argument mean a layout without this id throws NullPointerException,
        // and a view of another type throws ClassCastException, during onCreate.
        val banner = findViewById<AddedBannerAdView>(R.id.banner)!!
        banner.setEventListener(object : AddedBannerAdView.EventListener {
            override fun onInitialized() = println("example: banner onInitialized")
            override fun onAdStarted() = println("example: banner onAdStarted")
            override fun onAdStartFailed(errorCode: ErrorCode) = println("example: banner onAdStartFailed $errorCode")
            override fun onAdStopped() = println("example: banner onAdStopped")
            override fun onAdClicked() = println("example: banner onAdClicked")
        })
        banner.startAd()

        // Same APP_KEY as the initialize call above, with "interstitial-main" as the placement
        // key.
        interstitial = AddedInterstitialAd(this, APP_KEY, "interstitial-main")
        interstitial.setEventListener(object : AddedInterstitialAd.EventListener {
            override fun onInitialized() = println("example: interstitial onInitialized")
            override fun onAdLoaded() = println("example: interstitial onAdLoaded")
            override fun onAdLoadFailed(errorCode: ErrorCode) = println("example: interstitial onAdLoadFailed $errorCode")
            override fun onAdOpened() = println("example: interstitial onAdOpened")
            override fun onAdClosed() = println("example: interstitial onAdClosed")
            override fun onAdClicked() = println("example: interstitial onAdClicked")
        })
        // loadAd and startAd back to back: the start is asked for while the load may still be out,
        // and the SDK's tests expect the ad to open only after it has loaded.
        interstitial.loadAd()
        interstitial.startAd()
    }

    override fun onResume() {
        super.onResume()
        // Added hears of a resume after the activity's own step, and of a pause or destroy before
        // it.
        Added.onResume()
    }

    override fun onPause() {
        Added.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        Added.onDestroy()
        super.onDestroy()
    }

    companion object {
        const val APP_KEY = "demo-app"
    }
}
