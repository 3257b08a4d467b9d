package core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Robolectric starts core.App for every test, while Koin and Firebase keep static state that a
 * process starts once: each test clears both after itself.
 */
@RunWith(RobolectricTestRunner::class)
abstract class RobolectricTest {
    @After
    fun clearProcessState() {
        // Without this, the next test's App start would find Koin already started and Firebase
        // already set up.
        stopKoin()
        FirebaseApp.clearInstancesForTest()
    }

    /** The <package>[suffix] broadcasts, in order, as a receiver registered by the app gets them (main thread). */
    protected fun received(suffix: String): MutableList<Intent> {
        val app = RuntimeEnvironment.getApplication()
        val intents = ArrayList<Intent>()
        // Only broadcasts sent after this call are collected, so call it before the action under
        // test.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                intents.add(intent)
            }
        }, IntentFilter(app.packageName + suffix), Context.RECEIVER_NOT_EXPORTED)
        return intents
    }

    /**
     * Runs the main looper until [done] holds (background work finishes off the main thread),
     * moving its clock on by [advance] ms each round so that delayed posts come due.
     */
    protected fun waitUntil(what: String, seconds: Long = 10, advance: Long = 0, done: () -> Boolean) {
        // The deadline uses the wall clock, because idleFor moves only the looper's clock.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            // With advance 0, this runs only the tasks already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(advance))
            // The sleep gives background threads time to post their results.
            Thread.sleep(20)
        }
    }
}
