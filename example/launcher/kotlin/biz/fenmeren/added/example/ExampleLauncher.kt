/*
 * The host for the example: Robolectric starts MainActivity as Android would, keeps its main
 * thread running for a while, then closes it. It checks nothing.
 */
package biz.fenmeren.added.example

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExampleLauncher {

    @Test
    fun runTheApp() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        activity.pause().stop().destroy()
    }
}
