/*
 * Exercises Added.initialize against a StandIn HTTP server that each test gets new and that @After
 * stops. The init response is fetched and stored in the "added" SharedPreferences under
 * "initResponse_<appKey>". It is used from that stored copy when the server is down, and fetched
 * again until the server knows the key. Completion is seen through a listener that appends the
 * finished app key to a shared list, which waitUntil polls. Each test uses its own app key and
 * reads SDK state through AddedCore.getInstance of that key. The last test follows a UserProperty
 * into a placement and a campaign request body.
 */
package biz.fenmeren.added.sdk

import android.app.Activity
import android.content.Context
import android.widget.LinearLayout
import org.robolectric.RuntimeEnvironment
import biz.fenmeren.added.sdk.ad.AddedInterstitialAd
import biz.fenmeren.added.sdk.plugin.AddedOneLineAdMediationPlugin
import biz.fenmeren.added.sdk.plugin.ErrorCode
import biz.fenmeren.added.sdk.plugin.OneLineAdMediationAdapterEventListener
import biz.fenmeren.added.sdk.plugin.added.AddedOneLineMediationPluginSelf
import biz.fenmeren.added.sdk.type.Gender
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AddedTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val standIn = StandIn()
    /**
     * Written by the initialize listener and read by waitUntil, which may run on different
     * threads, so a copy-on-write list is used.
     */
    private val finished = CopyOnWriteArrayList<String>()
    private val listener = object : AddedSdkInitializeListener {
        override fun onInitializeFinished(appKey: String) {
            finished.add(appKey)
        }
    }

    @After
    fun stopServer() {
        standIn.server.stop()
    }

    /**
     * Reads back what the SDK stored for the key, or null when nothing was stored.
     */
    private fun storedResponse(appKey: String) =
        context.getSharedPreferences("added", Context.MODE_PRIVATE).getString("initResponse_$appKey", null)

    @Test
    fun initializeFetchesStoresAndReports() {
        // The init response is written before initialize, so the very first GET succeeds and no
        // retry is made, which is why exactly one request is expected below.
        standIn.writeInit("init-app", "banner")
        Added.initialize(context, "init-app", listener)

        waitUntil { finished.contains("init-app") }
        assertEquals(1, standIn.requests("GET /init/init-app").size)
        assertTrue(storedResponse("init-app")!!.contains("\"banner\""))
        assertTrue(AddedCore.getInstance("init-app").isInitialized)
    }

    @Test
    fun initializeStartsFromTheStoredCopyWhenTheServerIsDown() {
        // commit writes synchronously, so the stored copy exists before initialize runs, and
        // stopping the server leaves that copy as the only source.
        context.getSharedPreferences("added", Context.MODE_PRIVATE).edit()
            .putString("initResponse_cached-app", StandIn.initJson("cached-app", "native")).commit()
        standIn.server.stop()

        Added.initialize(context, "cached-app", listener)

        waitUntil { finished.contains("cached-app") }
        // "native" can only come from the stored copy, since the server was stopped before
        // initialize.
        assertEquals("native", AddedCore.getInstance("cached-app").initResponse.placements[0].key)
    }

    @Test
    fun initializeRetriesUntilTheServerKnowsTheAppKey() {
        Added.initialize(context, "late-app", listener)
        // With no init response written yet, the key is unknown to the server, so after 1.5
        // seconds neither the listener nor isInitialized may report success.
        idleFor(1500)
        assertFalse(finished.contains("late-app"))
        assertFalse(AddedCore.getInstance("late-app").isInitialized)

        standIn.writeInit("late-app", "banner")
        waitUntil { finished.contains("late-app") }
        // At least two GETs means the failed fetch was repeated rather than given up.
        assertTrue(standIn.requests("GET /init/late-app").size >= 2)
    }

    @Test
    fun userPropertyReachesCampaignRequestsAndPlacements() {
        val userProperty = UserProperty.Builder().setUserId("user-1").setGender(Gender.FEMALE)
            .setLanguage("ko").setCountry("KR").build()
        // The property is set before initialize and before any placement exists, keyed by the app
        // key alone.
        Added.setUserProperty("user-app", userProperty)
        standIn.writeInit("user-app", "interstitial")
        Added.initialize(context, "user-app", listener)
        waitUntil { finished.contains("user-app") }

        val interstitial = AddedInterstitialAd(context, "user-app", "interstitial")
        // The placement hands back a property equal to the one set for its app key.
        assertEquals(userProperty, interstitial.getUserProperty())

        val failures = CopyOnWriteArrayList<ErrorCode>()
        // The one-line plugin is built directly, so its campaign request goes out without any
        // placement in between.
        val plugin = AddedOneLineMediationPluginSelf("user-app", "oneline")
        plugin.setupOneLineAd(
            Robolectric.buildActivity(Activity::class.java).setup().get(), LinearLayout(context),
            object : OneLineAdMediationAdapterEventListener {
                override fun onRequest(plugin: AddedOneLineAdMediationPlugin) {}
                override fun onLoad(plugin: AddedOneLineAdMediationPlugin) {}
                override fun onLoadFail(plugin: AddedOneLineAdMediationPlugin, errorCode: ErrorCode) {
                    failures.add(errorCode)
                }
                override fun onImpression(plugin: AddedOneLineAdMediationPlugin) {}
                override fun onClick(plugin: AddedOneLineAdMediationPlugin) {}
            })
        plugin.startOneLineAd()

        // The test expects exactly one NETWORK_ERROR from the plugin, yet the campaign request
        // still reaches the server, and the assertions below inspect that request.
        waitUntil { failures.isNotEmpty() }
        assertEquals(listOf(ErrorCode.NETWORK_ERROR), failures)
        val request = standIn.requests("POST /campaigns/one-line").single()
        // Language "ko" and country "KR" from the UserProperty appear in the body as locale
        // "ko_KR".
        assertTrue(request, request.contains("\"locale\":\"ko_KR\""))
        assertTrue(request, request.contains("\"mediaKey\":\"user-app\""))
    }
}
