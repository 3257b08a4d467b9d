package m.client.push.library

import android.app.Application
import android.content.Intent
import com.google.firebase.iid.FirebaseInstanceId
import core.RobolectricTest
import m.client.push.library.common.PushLog
import m.client.push.library.utils.PushUtils
import org.hamcrest.CoreMatchers.containsString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertThat
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ReceiverServer

/**
 * The push library as the app drives it: a fresh config parse pointed at a receiver server
 * stand-in on localhost, and the app's view of results, the ACTION_COMPLETED broadcasts.
 */
abstract class PushTest : RobolectricTest() {

    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val push: PushManager = PushManager.getInstance()
    /**
     * JUnit makes a new instance for each test, so each test gets its own server on a free port.
     */
    protected val server: ReceiverServer = ReceiverServer.start(0)
    private val completed = received(".ACTION_COMPLETED")

    @Before
    fun startPush() {
        init()
    }

    @After
    fun stopPush() {
        server.stop()
        // These library settings are static and would carry over to later tests in the same
        // process.
        PushLog.setLevel = PushLog.ERROR
        PushLog.useFileLog = false
        PushUtils.mIsSendLog = false
    }

    /** Parses the config asset anew, as a new process does, with the receiver server at url. */
    protected fun init(config: String = "res/Manifest.xml", url: String = server.url()) {
        // Without clearing isPushInit and the stored config, the earlier parse would stay in
        // place.
        PushManager.isPushInit = false
        push.removePushConfigInfo()
        // The parse reads the config name from storage, so it has to be set before
        // initPushConfigInfo.
        PushUtils.setUserStringToStorage("KEY_MANIFEST_FILE", config, app)
        push.initPushConfigInfo(app, JSONObject().put("CUSTOM_RECEIVER_SERVER_URL", url))
    }

    /** Runs the main looper (broadcasts, AsyncTask ends, delayed posts) until done, for at most 10 s. */
    protected fun waitFor(what: String, done: () -> Boolean) = waitUntil(what, advance = 50, done = done)

    /** The RESULT of the next ACTION_COMPLETED broadcast for bundle. */
    protected fun awaitCompleted(bundle: String): String {
        var intent: Intent? = null
        waitFor(bundle) {
            intent = completed.firstOrNull { it.getStringExtra("BUNDLE") == bundle }
            intent != null
        }
        // The intent is removed, so a later wait for the same bundle needs a new broadcast.
        completed.remove(intent!!)
        return intent!!.getStringExtra("RESULT")!!
    }

    protected fun expect(code: String, bundle: String) =
        assertThat(awaitCompleted(bundle), containsString("RESULT_CODE=$code"))

    /** Registers the device and user as SplashActivity does. */
    protected fun register(cuid: String = "user1") {
        push.registerServiceAndUser(app, JSONObject().put("CUID", cuid).put("CNAME", "Kim"))
        expect("200", ".REG_SERVICE_AND_USER")
    }

    /**
     * This is the same token the library registers as the PSID.
     */
    protected fun token(): String = FirebaseInstanceId.getInstance().token

    /**
     * The server keys services by device id and push type.
     */
    protected fun service(): MutableMap<String, String>? =
        server.services[ReceiverServer.key(PushUtils.getDeviceId(app), "GCM")]

    /** How many requests with this BUNDLE the library has broadcast to its receivers. */
    protected fun sent(bundle: String) = shadowOf(app).broadcastIntents.count { it.getStringExtra("BUNDLE") == bundle }
}
