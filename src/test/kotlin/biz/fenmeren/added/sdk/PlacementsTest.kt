/*
 * Runs each placement kind (banner, banner video, native, interstitial, interstitial video and
 * reward) end to end against a StandIn server and its plugins. Each test initializes an app key
 * through StandIn, creates the placement on an activity, and collects listener callbacks as
 * strings in events. It then waits with waitUntil for the shown ad, the records the server
 * received and the listener events. The shown ad is found by its text, clicked with performClick,
 * and removed by stopAd or by dismissing its dialog. The provider "OTHER" has no buildable plugin,
 * which the NO_PLUGIN cases rely on. Fallback cases swap in a placement response whose first
 * provider placement can't load.
 */
package biz.fenmeren.added.sdk

import android.app.Activity
import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import biz.fenmeren.added.sdk.ad.AddedBannerAdView
import biz.fenmeren.added.sdk.ad.AddedBannerVideoAdView
import biz.fenmeren.added.sdk.ad.AddedInterstitialAd
import biz.fenmeren.added.sdk.ad.AddedInterstitialVideoAd
import biz.fenmeren.added.sdk.ad.AddedNativeAdView
import biz.fenmeren.added.sdk.ad.AddedRewardVideoAd
import biz.fenmeren.added.sdk.plugin.ErrorCode
import biz.fenmeren.added.sdk.test.R
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PlacementsTest {

    /**
     * Built through setup, so each test gets an activity already past onCreate, onStart and
     * onResume.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val standIn = StandIn()
    /**
     * Order matters to several assertions, and callbacks may arrive off the test thread, so a
     * copy-on-write list is used.
     */
    private val events = CopyOnWriteArrayList<String>()

    @After
    fun stopServer() {
        standIn.server.stop()
    }

    /**
     * Each callback becomes a short string, such as "failed NO_PLUGIN", that the tests look for in
     * events.
     */
    private fun bannerListener() = object : AddedBannerAdView.EventListener {
        override fun onInitialized() {}
        override fun onAdStarted() { events.add("started") }
        override fun onAdStartFailed(errorCode: ErrorCode) { events.add("failed $errorCode") }
        override fun onAdStopped() { events.add("stopped") }
        override fun onAdClicked() { events.add("clicked") }
    }

    private fun interstitialListener() = object : AddedInterstitialAd.EventListener {
        override fun onInitialized() { events.add("initialized") }
        override fun onAdLoaded() { events.add("loaded") }
        override fun onAdLoadFailed(errorCode: ErrorCode) { events.add("load failed $errorCode") }
        override fun onAdOpened() { events.add("opened") }
        override fun onAdClosed() { events.add("closed") }
        override fun onAdClicked() { events.add("clicked") }
    }

    /** The record the stand-in got: its query and body. */
    private fun record(type: String, providerPlacementId: String): String {
        // Waits until a record of this type mentions the provider placement id in its query or
        // body, then returns the first such record, so an earlier record for another id can't
        // match.
        waitUntil { standIn.requests("POST /records/$type").any { providerPlacementId in it } }
        return standIn.requests("POST /records/$type").first { providerPlacementId in it }
    }

    /**
     * Depth-first search for the first TextView whose text starts with the plugin's ad text; it
     * returns null once the ad has been removed, which is how the tests see a stop.
     */
    private fun placeholder(view: View): TextView? = when {
        view is TextView && view.text.startsWith("AdPopcorn test ad") -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { placeholder(view.getChildAt(it)) }
        else -> null
    }

    /** The additional info the stand-in plugin of this provider placement was last set up with. */
    private fun setupInfo(providerPlacementId: String): String {
        // Reads the plugin's log line "setup <id> with <info>" and takes the last one, so a later
        // setup of the same id wins.
        val prefix = "setup $providerPlacementId with "
        waitUntil { ShadowLog.getLogs().any { it.msg.startsWith(prefix) } }
        return ShadowLog.getLogs().last { it.msg.startsWith(prefix) }.msg
    }

    private fun shownDialog(): Dialog {
        // getLatestDialog is null until some dialog exists, hence the safe call while waiting.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Builds a placement response from StandIn's init JSON and gives the i-th provider placement
     * the i-th key. Fewer keys than provider placements throws IndexOutOfBoundsException, and
     * extra keys are ignored.
     */
    private fun response(placementKey: String, vararg providerAppKeys: String): PlacementResponse {
        val json = StandIn.initJson("any", placementKey)
        val placement = Json.decodeFromString(InitResponse.serializer(), json).placements[0]
        return placement.copy(providerPlacements = placement.providerPlacements.mapIndexed { i, it ->
            it.copy(providerAppKey = providerAppKeys[i])
        })
    }

    @Test
    fun bannerShowsRecordsClicksAndStops() {
        standIn.initialize(activity, "banner-app", "banner")
        val banner = AddedBannerAdView(activity, "banner-app", "banner")
        banner.setEventListener(bannerListener())
        banner.startAd()

        waitUntil { "started" in events }
        val ad = placeholder(banner)!!
        // banner-id1 is the first provider placement, so the first plugin served the ad.
        assertTrue(ad.text.contains("banner-id1"))
        val impression = record("impression", "banner-id1")
        // passed=0 is the position of the plugin that served the ad in the mediation order.
        assertTrue(impression, impression.contains("passed=0") && impression.contains("\"placementKey\":\"banner\""))
        // Both times reach the server as plain digits in the query.
        assertTrue(impression, Regex("requestTime=\\d+&eventTime=\\d+").containsMatchIn(impression))

        ad.performClick()
        waitUntil { "clicked" in events }
        record("click", "banner-id1")

        banner.stopAd()
        waitUntil { placeholder(banner) == null }
        assertTrue("stopped" in events)

        // A start asked for while a load is out is dropped by the stop.
        banner.startAd()
        // Two starts and then a stop: the second start is asked for while the first load may still
        // be out.
        banner.startAd()
        banner.stopAd()
        // After 300 ms of idling no ad has appeared, so the stop also dropped the pending start.
        idleFor(300)
        assertEquals(null, placeholder(banner))
    }

    @Test
    fun bannerFallsBackToTheNextPluginAndIsRebuiltWhenAllFail() {
        standIn.initialize(activity, "fallback-app", "banner")
        val banner = AddedBannerAdView(activity, "fallback-app", "banner")
        banner.setEventListener(bannerListener())

        // The first provider placement gets the key "never-initialized", so its plugin is expected
        // to fail and the ad comes from the second.
        banner.setup(response("banner", "never-initialized", "fallback-app-provider"))
        banner.startAd()
        waitUntil { "started" in events }
        assertTrue(placeholder(banner)!!.text.contains("banner-id2"))
        // passed=1: the record names the second plugin in the order.
        assertTrue(record("impression", "banner-id2").contains("passed=1"))

        // Both provider placements now use the uninitialized key, so every plugin fails and the
        // banner reports UNKNOWN.
        banner.setup(response("banner", "never-initialized", "never-initialized"))
        banner.startAd()
        waitUntil { "failed UNKNOWN" in events }
        // A second start after the failure runs the whole order again and fails a second time,
        // rather than staying stuck after the first failure.
        banner.startAd()
        waitUntil { events.count { it == "failed UNKNOWN" } == 2 }
    }

    @Test
    fun bannerWithoutABuildablePluginFailsWithNoPlugin() {
        standIn.initialize(activity, "other-app", "banner", provider = "OTHER")
        val banner = AddedBannerAdView(activity, "other-app", "banner")
        banner.setEventListener(bannerListener())
        banner.startAd()
        // No wait is needed: with no plugin to build, the failure is reported before startAd
        // returns.
        assertEquals(listOf("failed NO_PLUGIN"), events)
    }

    @Test
    fun bannerFromLayoutStartedBeforeInitializeRunsAfterSetup() {
        // The banner's keys come from the layout; only initializing "xml-app" below makes it show,
        // so the layout ties it to that key.
        val layout = LayoutInflater.from(activity).inflate(R.layout.banner_layout, null)
        val banner = layout.findViewById<AddedBannerAdView>(R.id.banner)!!
        banner.setEventListener(bannerListener())
        banner.startAd()
        // Started before its app key is initialized, the banner shows nothing yet.
        assertEquals(null, placeholder(banner))

        standIn.initialize(activity, "xml-app", "banner")
        waitUntil { "started" in events }
        record("impression", "banner-id1")
    }

    @Test
    fun bannerVideoShowsRecordsClicksAndStops() {
        standIn.initialize(activity, "video-app", "banner-video")
        val view = AddedBannerVideoAdView(activity, "video-app", "banner-video")
        view.setEventListener(object : AddedBannerVideoAdView.EventListener {
            override fun onInitialized() {}
            override fun onAdStarted() { events.add("started") }
            override fun onAdStartFailed(errorCode: ErrorCode) { events.add("failed $errorCode") }
            override fun onAdStopped() { events.add("stopped") }
            override fun onAdClicked() { events.add("clicked") }
        })
        view.startAd()

        waitUntil { "started" in events }
        record("impression", "banner-video-id1")
        // The banner video's ad view is found and clicked the same way as a banner's.
        placeholder(view)!!.performClick()
        waitUntil { "clicked" in events }
        record("click", "banner-video-id1")
        view.stopAd()
        waitUntil { placeholder(view) == null }
    }

    @Test
    fun nativeFillsTheBoundViewsAndRecords() {
        standIn.initialize(activity, "native-app", "native")
        val view = AddedNativeAdView(activity, "native-app", "native")
        view.setEventListener(object : AddedNativeAdView.EventListener {
            override fun onInitialized() {}
            override fun onAdStarted() { events.add("started") }
            override fun onAdStartFailed(errorCode: ErrorCode) { events.add("failed $errorCode") }
            override fun onAdStopped() { events.add("stopped") }
            override fun onAdClicked() { events.add("clicked") }
        })
        // The layout the native ad inflates and the ids of the views it fills with title,
        // description, icon, image and call to action.
        view.setBindingIds(AddedNativeAdView.BindingIds(
            R.layout.native_ad, R.id.native_title, R.id.native_description, R.id.native_icon,
            R.id.native_image, R.id.native_call_to_action
        ))
        view.startAd()

        waitUntil { "started" in events }
        assertEquals("AdPopcorn test ad", view.findViewById<TextView>(R.id.native_title)!!.text.toString())
        // The description carries the provider placement id, which shows which plugin filled the
        // views.
        assertEquals("Placement native-id1", view.findViewById<TextView>(R.id.native_description)!!.text.toString())
        record("impression", "native-id1")
        view.findViewById<View>(R.id.native_call_to_action)!!.performClick()
        waitUntil { "clicked" in events }
        record("click", "native-id1")
        view.stopAd()
        // Stopping removes the inflated layout, so the bound views can no longer be found.
        waitUntil { view.findViewById<View>(R.id.native_title) == null }
    }

    @Test
    fun interstitialLoadsOpensRecordsAndCloses() {
        standIn.initialize(activity, "interstitial-app", "interstitial")
        val interstitial = AddedInterstitialAd(activity, "interstitial-app", "interstitial")
        interstitial.setEventListener(interstitialListener())
        // "initialized" arrives during setEventListener, with no wait, because the key was
        // initialized before the placement was made.
        assertEquals(listOf("initialized"), events)
        interstitial.loadAd()
        waitUntil { "loaded" in events }

        interstitial.startAd()
        // The interstitial opens as a dialog, so its ad is looked for in the dialog's decor view,
        // not in the activity.
        val dialog = shownDialog()
        waitUntil { "opened" in events }
        record("impression", "interstitial-id1")
        placeholder(dialog.window!!.decorView)!!.performClick()
        waitUntil { "clicked" in events }
        record("click", "interstitial-id1")

        dialog.dismiss()
        // Dismissing the dialog is what produces "closed".
        waitUntil { "closed" in events }
    }

    @Test
    fun interstitialWithoutABuildablePluginFailsToLoadWithNoPlugin() {
        standIn.initialize(activity, "no-interstitial-app", "interstitial", provider = "OTHER")
        val interstitial = AddedInterstitialAd(activity, "no-interstitial-app", "interstitial")
        interstitial.setEventListener(interstitialListener())
        interstitial.loadAd()
        // Both events are in place right after loadAd, with the load failure reported
        // synchronously.
        assertEquals(listOf("initialized", "load failed NO_PLUGIN"), events)
    }

    @Test
    fun interstitialLoadedAndStartedBeforeInitializeRunsAfterSetup() {
        val interstitial = AddedInterstitialAd(activity, "early-app", "interstitial")
        interstitial.setEventListener(interstitialListener())
        // Load and start are both asked for before the app key is initialized.
        interstitial.loadAd()
        interstitial.startAd()

        standIn.initialize(activity, "early-app", "interstitial")
        waitUntil { "opened" in events }
        // After the late initialize, the deferred load completes before the deferred start opens
        // the ad.
        assertTrue(events.indexOf("loaded") < events.indexOf("opened"))
    }

    @Test
    fun interstitialVideoOpensAndReportsAnOpenFailure() {
        standIn.initialize(activity, "iv-app", "interstitial-video")
        val listener = object : AddedInterstitialVideoAd.EventListener {
            override fun onInitialized() { events.add("initialized") }
            override fun onAdLoaded() { events.add("loaded") }
            override fun onAdLoadFailed(errorCode: ErrorCode) { events.add("load failed $errorCode") }
            override fun onAdOpened() { events.add("opened") }
            override fun onAdOpenFailed(errorCode: ErrorCode) { events.add("open failed $errorCode") }
            override fun onAdClosed() { events.add("closed") }
            override fun onAdClicked() { events.add("clicked") }
        }
        val video = AddedInterstitialVideoAd(activity, "iv-app", "interstitial-video")
        video.setEventListener(listener)
        assertEquals(listOf("initialized"), events)
        video.loadAd()
        video.startAd()
        val dialog = shownDialog()
        waitUntil { "opened" in events }
        record("impression", "interstitial-video-id1")
        placeholder(dialog.window!!.decorView)!!.performClick()
        // The record is awaited directly; the click listener event is not waited for here.
        record("click", "interstitial-video-id1")
        dialog.dismiss()
        waitUntil { "closed" in events }

        // Shown on no activity, the ad can't open.
        val withoutActivity = AddedInterstitialVideoAd(RuntimeEnvironment.getApplication(), "iv-app", "interstitial-video")
        // The same listener is reused, so events keeps the entries of the first ad and the wait
        // looks for a specific string.
        withoutActivity.setEventListener(listener)
        withoutActivity.loadAd()
        withoutActivity.startAd()
        waitUntil { "open failed NO_AD" in events }
    }

    @Test
    fun rewardVideoPlaysAndCompletesThePlugin() {
        // Clears earlier log lines so the wait at the end can only match a line written during
        // this test.
        ShadowLog.clear()
        standIn.initialize(activity, "reward-app", "reward")
        val reward = AddedRewardVideoAd(activity, "reward-app", "reward")
        reward.loadAd()
        reward.startAd()

        val dialog = shownDialog()
        record("impression", "reward-id1")
        placeholder(dialog.window!!.decorView)!!.performClick()
        record("click", "reward-id1")
        dialog.dismiss()
        // No listener is set, so the plugin's log line after dismissal is the only sign that the
        // reward was given.
        waitUntil { ShadowLog.getLogs().any { it.msg == "reward given for reward-id1" } }
    }

    @Test
    fun fallbackPluginsGetTheUserProperty() {
        val keys = arrayOf("native", "interstitial", "reward")
        standIn.initialize(activity, "user-fallback-app", *keys)
        // The property is set after initialize but before any of the three placements is created.
        Added.setUserProperty("user-fallback-app", UserProperty.Builder().setUserId("user-1").build())
        // Each response puts a failing provider placement first, so the plugin of the second one,
        // "<key>-id2", is set up as the fallback.
        val failingFirst = keys.associateWith { response(it, "never-initialized", "user-fallback-app-provider") }
        AddedNativeAdView(activity, "user-fallback-app", "native").apply { setup(failingFirst["native"]!!); startAd() }
        AddedInterstitialAd(activity, "user-fallback-app", "interstitial").apply { setup(failingFirst["interstitial"]!!); loadAd() }
        AddedRewardVideoAd(activity, "user-fallback-app", "reward").apply { setup(failingFirst["reward"]!!); loadAd() }

        for (key in keys) {
            // The fallback plugin's setup info must carry the user id for every placement kind.
            val info = setupInfo("$key-id2")
            assertTrue(info, info.contains("USER_ID=user-1"))
        }
    }

    @Test
    fun lifecycleCallsReachEveryPlacement() {
        standIn.initialize(activity, "lifecycle-app", "banner")
        standIn.initialize(activity, "lifecycle-none-app", "native", provider = "OTHER")
        // Created on a key whose native has no buildable plugin and never started before the
        // lifecycle calls.
        val emptyNative = AddedNativeAdView(activity, "lifecycle-none-app", "native")
        val banner = AddedBannerAdView(activity, "lifecycle-app", "banner")
        banner.setEventListener(bannerListener())
        banner.startAd()
        waitUntil { "started" in events }

        // Lifecycle calls go through Added alone, with no reference to any placement.
        Added.onPause()
        Added.onResume()
        Added.onDestroy()
        // After onDestroy the banner's ad is removed.
        waitUntil { placeholder(banner) == null }
        banner.startAd()
        // A start after destroy fails at once with NO_PLUGIN, as the last event.
        assertEquals("failed NO_PLUGIN", events.last())
        // Starting the placement that never had a plugin, after destroy, has no assertion and only
        // has to return without throwing.
        emptyNative.startAd()
    }
}
