/*
 * Drives SplashActivity and MainActivity against two local HTTP servers that are started fresh
 * before each test. ShopServer answers the app's API and records its requests and posted actions,
 * and ReceiverServer collects push registrations. Setup points the base-URL system property and
 * the push library's receiver URL at these servers, and teardown stops them and clears the
 * property, so each test begins with the same wiring. Tests wait on server state with waitUntil
 * and use Robolectric shadows to advance the main looper and observe activity starts, WebView
 * loads and WebChromeClient callbacks.
 */
package core

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonParser
import com.locknlockmall.R
import m.client.push.library.PushManager
import m.client.push.library.utils.PushUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ReceiverServer
import stubs.ShopServer
import java.lang.reflect.Proxy
import java.time.Duration

/**
 * The screens as the program joins them: SplashActivity against the shop and receiver server
 * stand-ins, then MainActivity and its web bridge.
 */
class ScreensTest : RobolectricTest() {

    private val app = RuntimeEnvironment.getApplication() as App
    private lateinit var shop: ShopServer
    private lateinit var receiver: ReceiverServer
    /**
     * Records whether the shop server is still running, because stopShop stops it early and
     * stopStandIns then skips a second stop.
     */
    private var shopRunning = false

    @Before
    fun pointAppAtStandIns() {
        // Both servers start with 0, and their addresses are always read back through url() rather
        // than built from a fixed port.
        shop = ShopServer.start(0)
        shopRunning = true
        receiver = ReceiverServer.start(0)
        // Koin creates EndPoint and Api lazily, at the first inject, so the property set here is read.
        System.setProperty("locknlockmall.baseUrl", shop.url())
        // The init flag and the stored config are cleared before initPushConfigInfo, so the push
        // config is built again with this test's receiver URL.
        PushManager.isPushInit = false
        PushManager.getInstance().removePushConfigInfo()
        PushManager.getInstance().initPushConfigInfo(app, JSONObject().put("CUSTOM_RECEIVER_SERVER_URL", receiver.url()))
    }

    @After
    fun stopStandIns() {
        if (shopRunning) shop.stop()
        receiver.stop()
        System.clearProperty("locknlockmall.baseUrl")
    }

    private fun stopShop() {
        shop.stop()
        shopRunning = false
    }

    /**
     * setup() carries the activity through create, start, resume and visible, so its onCreate work
     * has already run when get() returns.
     */
    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    private fun main(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private val MainActivity.webView get() = findViewById<WebView>(R.id.webview)

    private val MainActivity.chrome get() = shadowOf(webView).webChromeClient

    private fun deviceId() = PushUtils.getDeviceId(app)

    /**
     * Registration counts as done once any service held by the receiver server carries this
     * device's id as CUID.
     */
    private fun registered() = receiver.services.values.any { it["CUID"] == deviceId() }

    /**
     * The first assert runs before the looper moves, so Main must not start at once; only after a
     * second of looper time must the splash start MainActivity and finish.
     */
    private fun expectMain(splash: Activity) {
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun splashLoadsTheServersImage() {
        val image = splash().findViewById<ImageView>(R.id.splash)
        waitUntil("the splash image in its view") { image.drawable != null }
        // The splash request carries os and a density bucket, and the image fetched next lies
        // under that same bucket.
        assertTrue("GET /api/splash?os=A&device=hdpi" in shop.requests)
        assertTrue("GET /splash/hdpi.png" in shop.requests)
        // The drawable must come from the downloaded image, not from the bundled splash resource.
        assertNotEquals(R.drawable.splash, shadowOf(image.drawable).createdFromResId)
        // The registration started next finishes before the stand-ins stop.
        waitUntil("push registration") { registered() }
    }

    @Test
    fun splashSavesTokenRegistersPushThenOpensMain() {
        val splash = splash()
        waitUntil("push registration") { registered() }
        val token = Storage(app).load("token")
        assertNotNull(token)
        // The saved token must equal the one FirebaseInstanceId returns.
        assertEquals(token, FirebaseInstanceId.getInstance().token)
        expectMain(splash)
    }

    @Test
    fun splashWithoutServerShowsBundledImageAndOpensMainWithoutPush() {
        // With the shop server stopped, the splash must fall back to the bundled drawable, save no
        // token and send nothing to the receiver server, and still open Main.
        stopShop()
        val splash = splash()
        val image = splash.findViewById<ImageView>(R.id.splash)
        waitUntil("the bundled image") { image.drawable != null }
        assertEquals(R.drawable.splash, shadowOf(image.drawable).createdFromResId)
        expectMain(splash)
        assertNull(Storage(app).load("token"))
        assertTrue(receiver.requests.isEmpty())
    }

    @Test
    fun splashWithoutUrlShowsBundledImageAndStillRegisters() {
        // Emptying the server's buckets leaves no image for any density, so nothing under /splash/
        // may be fetched, while registration still goes ahead.
        shop.buckets.clear()
        val splash = splash()
        val image = splash.findViewById<ImageView>(R.id.splash)
        waitUntil("push registration") { registered() }
        assertEquals(R.drawable.splash, shadowOf(image.drawable).createdFromResId)
        assertFalse(shop.requests.any { it.startsWith("GET /splash/") })
        expectMain(splash)
    }

    @Test
    fun splashWithoutTokenStillOpensMain() {
        // offline, a device with no token yet gets none
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val splash = splash()
        // Without a token there is no registration to wait on, so the test waits for the splash to
        // finish, moving looper time on each round.
        waitUntil("the main screen", advance = 100) { splash.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertNull(Storage(app).load("token"))
    }

    @Test
    fun mainLoadsApphomeWithTokenAndDevice() {
        // This ANDROID_ID contains + and /, so the expected URL shows them as %2B and %2F in both
        // uuid and cuid.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "id+1/2")
        Storage(app).save("token", "tok-1")
        assertEquals(
            shop.url() + "/api/apphome?token=tok-1&uuid=id%2B1%2F2&ver=1.0&cuid=id%2B1%2F2&os=A&os_ver=35",
            shadowOf(main().webView).lastLoadedUrl
        )
    }

    @Test
    fun pushLaunchPostsPayloadAndDeviceId() {
        // The action posted to the shop must hold the device id as uuid and this same JSON,
        // parsed, as map.
        val json = """{"mps":{"seqno":"7","appid":"shop"},"aps":{"alert":"Sale"},"EXT":"x"}"""
        main(Intent(app, MainActivity::class.java).putExtra("json", json))
        waitUntil("the push action") { shop.actions.isNotEmpty() }
        val action = JsonParser.parseString(shop.actions.single()).asJsonObject
        assertEquals(deviceId(), action["uuid"].asString)
        assertEquals(JsonParser.parseString(json), action["map"])
    }

    @Test
    fun launchWithoutJsonPostsNothing() {
        // The first launch has no json extra. Exactly one action must arrive, and it must be the
        // second launch's, so the plain launch posted none. The sleep gives a late post time to
        // appear before single() is checked.
        main()
        main(Intent(app, MainActivity::class.java).putExtra("json", """{"EXT":"second"}"""))
        waitUntil("the second launch's action") { shop.actions.isNotEmpty() }
        Thread.sleep(200)
        assertEquals("second", JsonParser.parseString(shop.actions.single()).asJsonObject["map"].asJsonObject["EXT"].asString)
    }

    /**
     * The message's obj is a WebViewTransport. onCreateWindow must answer true, add a WebView
     * tagged newWebView to the layout and hand that same view back through the transport.
     */
    private fun openPopup(activity: MainActivity): WebView {
        val transport = activity.webView.WebViewTransport()
        val msg = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(activity.chrome!!.onCreateWindow(activity.webView, false, true, msg))
        val popup = activity.findViewById<ViewGroup>(R.id.webview_layout).findViewWithTag<WebView>("newWebView")
        assertNotNull(popup)
        assertSame(popup, transport.webView)
        return popup
    }

    @Test
    fun popupOpensAsTaggedWebViewAndCloses() {
        val activity = main()
        val popup = openPopup(activity)
        activity.chrome!!.onCloseWindow(popup)
        assertNull(activity.findViewById<ViewGroup>(R.id.webview_layout).findViewWithTag<WebView>("newWebView"))
    }

    @Test
    fun backClosesPopupElseGoesBackElseReloadsHomeAndLeavesOnChecklist() {
        val activity = main()
        val web = shadowOf(activity.webView)
        val home = web.lastLoadedUrl
        openPopup(activity)
        // With a popup open, back closes the popup and leaves the main WebView's history alone.
        activity.onBackPressed()
        assertNull(activity.findViewById<ViewGroup>(R.id.webview_layout).findViewWithTag<WebView>("newWebView"))
        assertEquals(0, web.goBackInvocations)

        web.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)

        web.setCanGoBack(false)
        // When the view cannot go back and is away from home, back reloads the home URL and keeps
        // the activity open.
        activity.webView.loadUrl(shop.url() + "/sale")
        activity.onBackPressed()
        assertEquals(home, web.lastLoadedUrl)
        assertFalse(activity.isFinishing)

        // On this URL, back finishes the activity even though the view could go back, and goBack
        // is not called again.
        activity.webView.loadUrl("https://m.app.retailhub.example/")
        web.setCanGoBack(true)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(1, web.goBackInvocations)
    }

    @Test
    fun progressReachesProgressBar() {
        val activity = main()
        activity.chrome!!.onProgressChanged(activity.webView, 42)
        assertEquals(42, activity.findViewById<ProgressBar>(R.id.progress_bar).progress)
    }

    /**
     * Robolectric has no WebView provider, whose statics parse a chooser result: for the call,
     * one that takes the picked file's URI from an OK result, as the platform's does.
     */
    private fun withPlatformFileChooserParser(block: () -> Unit) {
        // Builds a java.lang.reflect.Proxy for the named interface that passes every call to
        // answer with the method name and arguments.
        fun proxy(name: String, answer: (String, Array<Any?>?) -> Any?) = Class.forName(name).let {
            Proxy.newProxyInstance(it.classLoader, arrayOf(it)) { _, method, args -> answer(method.name, args) }
        }
        // Only parseFileChooserResult with RESULT_OK and a data URI gets an answer, a one-element
        // array holding that URI; every other call returns null.
        val statics = proxy("android.webkit.WebViewFactoryProvider\$Statics") { name, args ->
            val data = args?.getOrNull(1) as Intent?
            if (name == "parseFileChooserResult" && args!![0] == Activity.RESULT_OK && data?.data != null) arrayOf(data.data) else null
        }
        val provider = proxy("android.webkit.WebViewFactoryProvider") { name, _ -> if (name == "getStatics") statics else null }
        // WebViewFactory keeps its provider in this private static field; setting it lets provider
        // lookups, including the chooser result parse, reach the proxy statics.
        val instance = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance")
        instance.isAccessible = true
        instance.set(null, provider)
        try {
            block()
        } finally {
            // Resetting the field to null keeps the proxy provider from leaking into later tests.
            instance.set(null, null)
        }
    }

    @Test
    fun fileChooserResultReachesPageAndBridgeAnswers() {
        val activity = main()
        var chosen: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        activity.chrome!!.onShowFileChooser(activity.webView, ValueCallback { chosen = it }, params)
        val started = shadowOf(activity).nextStartedActivityForResult
        // The chooser intent is started for a result with request code 1, and the result is fed
        // back against that same started intent.
        assertEquals(1, started.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        val file = Uri.parse("content://media/photo/1")
        withPlatformFileChooserParser {
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(file))
        }
        assertEquals(listOf(file), chosen?.toList())

        // The bridge is the object the activity registered as a JavaScript interface under this
        // name.
        val bridge = shadowOf(activity.webView).getJavascriptInterface("locknlockmall")
        // A page reaches only methods marked @JavascriptInterface.
        fun ask(name: String) = bridge.javaClass.getDeclaredMethod(name).let {
            assertTrue(it.isAnnotationPresent(JavascriptInterface::class.java))
            // The method may not be public, so access is opened before the reflective call.
            it.isAccessible = true
            it.invoke(bridge)
        }
        // appVersion must match App.applicationVersion, and uuid must match the push library's
        // device id.
        assertEquals("1.0", ask("appVersion"))
        assertEquals(deviceId(), ask("uuid"))
    }
}
