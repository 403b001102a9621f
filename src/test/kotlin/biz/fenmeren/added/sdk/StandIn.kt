package biz.fenmeren.added.sdk

import android.content.Context
import android.os.Looper
import biz.fenmeren.added.standin.AddedStandInServer
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The stand-in Added server on a free port of 127.0.0.1, with a data folder the test writes, and
 * the SDK pointed at it through its setting.
 */
class StandIn {
    val dataFolder: File = Files.createTempDirectory("added-data").toFile()
    val server = AddedStandInServer(dataFolder).start()

    init {
        System.setProperty("added.localServerUrl", server.baseUrl)
    }

    fun write(path: String, json: String) {
        File(dataFolder, path).apply { parentFile.mkdirs() }.writeText(json)
    }

    /**
     * An init response whose placements each hold two provider placements of the given provider,
     * mediated by waterfall in their order.
     */
    fun writeInit(appKey: String, vararg placementKeys: String, provider: String = "ADPOPCORN") {
        write("init/$appKey.json", initJson(appKey, *placementKeys, provider = provider))
    }

    /**
     * Added.initialize as an app calls it, with an init response of these placements, returning
     * once the listener has been told.
     */
    fun initialize(context: Context, appKey: String, vararg placementKeys: String, provider: String = "ADPOPCORN") {
        writeInit(appKey, *placementKeys, provider = provider)
        val finished = AtomicBoolean()
        Added.initialize(context, appKey, object : AddedSdkInitializeListener {
            override fun onInitializeFinished(appKey: String) {
                finished.set(true)
            }
        })
        waitUntil { finished.get() }
    }

    fun requests(prefix: String) = server.requests.filter { it.startsWith(prefix) }

    companion object {
        fun initJson(appKey: String, vararg placementKeys: String, provider: String = "ADPOPCORN"): String =
            placementKeys.joinToString(",", """{"appKey":"$appKey","placements":[""", "]}") { key ->
                val pps = (1..2).joinToString(",") {
                    """{"key":"$key-pp$it","providerNameKey":"$provider","providerName":"Provider",""" +
                        """"providerAppKey":"$appKey-provider","providerPlacementId":"$key-id$it"}"""
                }
                """{"key":"$key","name":"$key","adType":"Any","providerPlacements":[$pps],""" +
                    """"mediationStrategy":0,"mediationData":[0.1,0.2]}"""
            }
    }
}

/**
 * Runs the main looper, where the SDK posts its results, with its clock in step, until the
 * condition holds.
 */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/**
 * Runs the main looper for a while, for checks that something does not happen.
 */
fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}
