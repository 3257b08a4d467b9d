/*
 * The start (README "## Start"), not a test: boots the shop and receiver server stand-ins, points
 * the app at them, launches the launcher activity (core.SplashActivity) under Robolectric as Android
 * would, lets the splash run into core.MainActivity and prints what a user would see. Named so that
 * surefire's default includes leave it out; run with -Dtest=Start.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.ImageView
import com.locknlockmall.R
import core.RobolectricTest
import core.Storage
import m.client.push.library.PushManager
import m.client.push.library.utils.PushUtils
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class Start : RobolectricTest() {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val shop = ShopServer.start(0)
        val receiver = ReceiverServer.start(0)
        try {
            System.setProperty("locknlockmall.baseUrl", shop.url())
            PushManager.isPushInit = false
            PushManager.getInstance().removePushConfigInfo()
            PushManager.getInstance().initPushConfigInfo(app, JSONObject().put("CUSTOM_RECEIVER_SERVER_URL", receiver.url()))
            println("START shop server ${shop.url()}, receiver server ${receiver.url()}")

            // The launcher's intent, resolved from the manifest as Android's launcher does.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(launch.component!!.className) as Class<Activity>
            println("START launching ${launcher.name}")
            val splash = Robolectric.buildActivity(launcher, launch).setup().get()

            val image = splash.findViewById<ImageView>(R.id.splash)
            waitUntil("splash image", seconds = 15) { image.drawable != null }
            val fetched = shop.requests.firstOrNull { it.startsWith("GET /splash/") }
            val source = if (fetched != null) shop.url() + fetched.removePrefix("GET ") else "bundled R.drawable.splash"
            println("START splash image: $source")

            val deviceId = PushUtils.getDeviceId(app)
            waitUntil("push registration", seconds = 15) { receiver.services.values.any { it["CUID"] == deviceId } }
            println("START token saved: ${Storage(app).load("token")}")
            println("START push registration at the receiver server: ${receiver.services.values.first { it["CUID"] == deviceId }}")

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val next: Intent = checkNotNull(shadowOf(splash).nextStartedActivity) { "the splash did not open the main screen" }
            println("START splash finished: ${splash.isFinishing}, next: ${next.component!!.className}")
            @Suppress("UNCHECKED_CAST")
            val main = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            println("START main WebView loaded: ${shadowOf(main.findViewById<WebView>(R.id.webview)).lastLoadedUrl}")
        } finally {
            shop.stop()
            receiver.stop()
            System.clearProperty("locknlockmall.baseUrl")
        }
    }
}
