package biz.fenmeren.added.sdk

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import biz.fenmeren.added.sdk.ad.AddedWebView
import biz.fenmeren.added.sdk.plugin.AddedBannerVideoAdMediationPlugin
import biz.fenmeren.added.sdk.plugin.AddedBannerVideoAdSize
import biz.fenmeren.added.sdk.plugin.AddedOneLineAdMediationPlugin
import biz.fenmeren.added.sdk.plugin.BannerVideoAdMediationAdapterEventListener
import biz.fenmeren.added.sdk.plugin.ErrorCode
import biz.fenmeren.added.sdk.plugin.OneLineAdMediationAdapterEventListener
import biz.fenmeren.added.sdk.plugin.added.AddedBannerVideoAdMediationPluginSelf
import biz.fenmeren.added.sdk.plugin.added.AddedOneLineMediationPluginSelf
import biz.fenmeren.added.sdk.webinterface.AddedWebAppInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVideoView
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class WebAndOwnPluginsTest {

    /**
     * JUnit 4 makes a new instance for each test method, so this activity, the StandIn and events
     * are never shared between tests.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Building StandIn starts the server and sets the added.localServerUrl property, so this must
     * happen before any Added call in the test.
     */
    private val standIn = StandIn()
    /**
     * CopyOnWriteArrayList lets a waitUntil condition iterate the list while a callback appends to
     * it.
     */
    private val events = CopyOnWriteArrayList<String>()

    @After
    fun stopServer() {
        // The banner video test already stops the server itself, so the server is stopped twice
        // there.
        standIn.server.stop()
    }

    /**
     * The result is one campaign c1 with empty tracking URL lists and a single title; for example,
     * campaign("Hi") ends in "isWeb":false,"webData":null, because a null web prints as the JSON
     * literal null. web is pasted in unescaped, so it must hold no quotes or backslashes.
     */
    private fun campaign(title: String, web: String? = null) =
        """{"campaigns":[{"campaignKey":"c1","impressionTrackingUrls":[],"clickTrackingUrls":[],""" +
            """"titles":["$title"],"titlesOrder":0,"isWeb":${web != null},"webData":${web?.let { "\"$it\"" }}}]}"""

    /**
     * onRequest records nothing, so the asserted event lists never contain requests.
     */
    private fun oneLineListener() = object : OneLineAdMediationAdapterEventListener {
        override fun onRequest(plugin: AddedOneLineAdMediationPlugin) {}
        override fun onLoad(plugin: AddedOneLineAdMediationPlugin) { events.add("load") }
        override fun onLoadFail(plugin: AddedOneLineAdMediationPlugin, errorCode: ErrorCode) { events.add("fail $errorCode") }
        override fun onImpression(plugin: AddedOneLineAdMediationPlugin) { events.add("impression") }
        override fun onClick(plugin: AddedOneLineAdMediationPlugin) { events.add("click") }
    }

    @Test
    fun pageLoadsShowsAndClosesInterstitialsThroughTheBridge() {
        // Both placements use the default ADPOPCORN provider, each with two provider placements.
        standIn.initialize(activity, "web-app", "interstitial", "interstitial-video")
        // This app's provider placements name provider OTHER, and the test expects loads for it to
        // fail.
        standIn.initialize(activity, "web-none-app", "interstitial", provider = "OTHER")
        val webView = AddedWebView(activity)
        val page = shadowOf(webView)
        // The bridge is registered under the JavaScript name Added; calling it directly stands in
        // for page script.
        val bridge = page.getJavascriptInterface("Added") as AddedWebAppInterface
        assertTrue(webView.settings.javaScriptEnabled)

        bridge.loadInterstitialAd("""{"appKey":"web-none-app","placementKey":"interstitial"}""")
        // This is checked at once, without waitUntil, so the failure must be reported before
        // loadInterstitialAd returns; results reach the page as javascript: URLs calling a page
        // function with the app key and placement key.
        assertEquals("""javascript:onInterstitialAdFailedToLoad("web-none-app", "interstitial")""", page.lastLoadedUrl)

        // Malformed JSON must not throw, and it must not block the valid load that follows.
        bridge.loadInterstitialAd("not json")
        bridge.loadInterstitialAd("""{"appKey":"web-app","placementKey":"interstitial"}""")
        // A successful load goes through the server and is posted to the main looper, so the test
        // waits.
        waitUntil { page.lastLoadedUrl == """javascript:onInterstitialAdLoaded("web-app", "interstitial")""" }
        bridge.startInterstitialAd()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().dismiss()
        waitUntil { page.lastLoadedUrl == """javascript:onInterstitialAdClosed("web-app", "interstitial")""" }

        // The interstitial video goes through the same load, show and dismiss path with its own
        // callback names.
        bridge.loadInterstitialVideoAd("""{"appKey":"web-app","placementKey":"interstitial-video"}""")
        waitUntil { page.lastLoadedUrl == """javascript:onInterstitialVideoAdLoaded("web-app", "interstitial-video")""" }
        bridge.startInterstitialVideoAd()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().dismiss()
        waitUntil { page.lastLoadedUrl == """javascript:onInterstitialVideoAdClosed("web-app", "interstitial-video")""" }
    }

    @Test
    fun linksThePageFollowsOpenInAViewer() {
        val webView = AddedWebView(activity)
        // Returning true tells the WebView not to load the link itself; the client starts an
        // ACTION_VIEW intent instead, which Robolectric records as the next started activity.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://example.com/offer"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/offer", intent.dataString)
    }

    @Test
    fun oneLinePluginShowsTheFirstTitleAndReportsImpressionAndClick() {
        standIn.initialize(activity, "oneline-app")
        // The file name must be the placement key under campaigns/one-line, and it must exist
        // before startOneLineAd asks the server.
        standIn.write("campaigns/one-line/oneline-text.json", campaign("Hello from Added"))
        val adView = LinearLayout(activity)
        activity.setContentView(adView)
        // The plugin is built directly with app key and placement key, so no mediation picks it.
        val plugin = AddedOneLineMediationPluginSelf("oneline-app", "oneline-text")
        plugin.setupOneLineAd(activity, adView, oneLineListener())
        plugin.startOneLineAd()

        // The test waits for impression because it arrives after load.
        waitUntil { "impression" in events }
        // The plugin puts a wrapper LinearLayout first in adView, and the title TextView is the
        // wrapper's first child.
        val text = (adView.getChildAt(0) as LinearLayout).getChildAt(0) as TextView
        assertEquals("Hello from Added", text.text.toString())
        text.performClick()
        // An exact list checks the order of the events and that no failure arrived.
        assertEquals(listOf("load", "impression", "click"), events)
    }

    @Test
    fun oneLinePluginShowsAWebCampaignInAWebView() {
        standIn.initialize(activity, "oneline-web-app")
        // A non-null web argument makes isWeb true, so the plugin shows webData instead of the
        // empty title.
        standIn.write("campaigns/one-line/oneline-web.json", campaign("", "<b>web ad</b>"))
        val adView = LinearLayout(activity)
        val plugin = AddedOneLineMediationPluginSelf("oneline-web-app", "oneline-web")
        plugin.setupOneLineAd(activity, adView, oneLineListener())
        plugin.startOneLineAd()

        // The test waits until the wrapper holds its one child, the web view.
        waitUntil { (adView.getChildAt(0) as LinearLayout).childCount == 1 }
        val web = (adView.getChildAt(0) as LinearLayout).getChildAt(0) as AddedWebView
        assertEquals("<b>web ad</b>", shadowOf(web).lastLoadData.data)
    }

    /**
     * onImpression records nothing here, so the expected list at 236 holds only load and click.
     */
    @Test
    fun bannerVideoPluginSetsUpThePlayerAndActsOnPlayback() {
        standIn.initialize(activity, "video-self-app")
        standIn.write("campaigns/banner-video/video-main.json", campaign("video"))
        val listener = object : BannerVideoAdMediationAdapterEventListener {
            override fun onRequest(plugin: AddedBannerVideoAdMediationPlugin) {}
            override fun onLoad(plugin: AddedBannerVideoAdMediationPlugin) { events.add("load") }
            override fun onLoadFail(plugin: AddedBannerVideoAdMediationPlugin, errorCode: ErrorCode) { events.add("fail $errorCode") }
            override fun onImpression(plugin: AddedBannerVideoAdMediationPlugin) {}
            override fun onClick(plugin: AddedBannerVideoAdMediationPlugin) { events.add("click") }
        }
        val plugin = AddedBannerVideoAdMediationPluginSelf("video-self-app", "video-main")
        // The ad view is a fresh LinearLayout that is never attached to the activity.
        plugin.setupBannerVideoAd(activity, AddedBannerVideoAdSize.DYNAMIC, LinearLayout(activity), listener)
        plugin.startBannerVideoAd()

        val video = shadowOf(plugin.addedBannerVideoAd)
        // A video URI being set shows that the campaign loaded and the player was given its
        // source.
        waitUntil { video.videoURIString != null }
        assertEquals(View.VISIBLE, plugin.addedBannerVideoAd.visibility)
        // START means playback began without any call from the test.
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        plugin.addedBannerVideoAd.performClick()
        // Pause and resume should map to pausing and restarting the VideoView, as the states
        // checked at 233 and 235 show.
        plugin.onPauseBannerVideoAd()
        assertEquals(ShadowVideoView.PAUSE, video.currentVideoState)
        plugin.onResumeBannerVideoAd()
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        assertEquals(listOf("load", "click"), events)

        // With the server stopped, a second start cannot reach it, and the test expects a
        // NETWORK_ERROR load failure.
        standIn.server.stop()
        plugin.startBannerVideoAd()
        waitUntil { "fail NETWORK_ERROR" in events }
    }
}
