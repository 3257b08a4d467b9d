/*
 * Drives each registration call of PushManager against the in-memory receiver server and checks
 * three views of the result: the result code of the ACTION_COMPLETED broadcast, the server's
 * registration and user maps, and what the library keeps on the device (PSID, CUID, stored flags).
 * Each test starts from the fresh config parse that the base class runs before it, so most tests
 * begin with register(), which waits for a 200 before going on.
 */
package m.client.push.library

import android.os.Handler
import android.os.Looper
import com.google.firebase.iid.FirebaseInstanceId
import m.client.push.library.utils.PushUtils
import org.hamcrest.CoreMatchers.allOf
import org.hamcrest.CoreMatchers.containsString
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertThat
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.ServerSocket

class RegistrationTest : PushTest() {

    @Test
    fun registerServiceAndUser() {
        register()
        val s = service()!!
        // For GCM the server keeps the PSID that the client posted, so a match with token() shows
        // that the Firebase token itself was sent.
        assertEquals(listOf("user1", "Kim", token()), listOf(s["CUID"], s["CNAME"], s["PSID"]))
        assertEquals(token(), push.getPushPsid(app))
        assertEquals("user1", push.getPushCuid(app))
        assertTrue(PushUtils.isDoneRegisterService(app, "GCM"))
    }

    @Test
    fun registerService() {
        push.registerPushService(app)
        expect("200", ".REG_PUSHSERVICE")
        // With no user given, the device is expected to sit on the server under the CUID GUEST.
        assertEquals(listOf("GUEST", token()), listOf(service()!!["CUID"], service()!!["PSID"]))
        assertEquals(token(), push.getPushPsid(app))
    }

    @Test
    fun unregisterServiceDeletesToken() {
        register()
        val old = token()
        push.unregisterPushService(app)
        expect("200", ".UNREG_PUSHSERVICE")
        assertNull(service())
        assertNotEquals(old, token())
        assertEquals(listOf("", ""), listOf(push.getPushPsid(app), push.getPushCuid(app)))
    }

    @Test
    fun registerAndUnregisterUser() {
        push.registerPushService(app)
        expect("200", ".REG_PUSHSERVICE")
        push.registPushUser(app, "user2", "Lee")
        expect("200", ".REG_USER")
        assertEquals("Lee", server.users["user2"]!!["CNAME"])
        assertEquals("user2", push.getPushCuid(app))

        push.unregistPushUser(app)
        expect("200", ".UNREG_USER")
        assertTrue(server.users.isEmpty())
        assertEquals("GUEST", service()!!["CUID"])
        assertEquals("GUEST", push.getPushCuid(app))
    }

    @Test
    fun registrationCheckConfirmsAsksForUserOrReregisters() {
        register()
        push.getResigterService(app)
        assertThat(awaitCompleted(".IS_REGISTERED_SERVICE"), allOf(containsString("RESULT_CODE=200"), containsString("ISREGISTER=Y")))

        service()!!["CUID"] = "someone" // the server holds the device for another user
        push.getResigterService(app)
        assertThat(awaitCompleted(".IS_REGISTERED_SERVICE"), allOf(containsString("RESULT_CODE=500"), containsString("ISREGISTER=C")))

        server.services.clear() // the server lost the device: it is registered again, as GUEST
        push.getResigterService(app)
        expect("200", ".IS_REGISTERED_SERVICE")
        assertEquals(listOf("GUEST", token()), listOf(service()!!["CUID"], service()!!["PSID"]))
    }

    @Test
    fun changePushTypeReregistersWithNewToken() {
        register()
        val old = token()
        val config = push.getPushConfigInfo(app)
        // The app's config has a project-id, which keeps the type GCM: the change parses it anew
        // and re-registers.
        push.changePushService(app, JSONObject().put("EDIT_PUSH_TYPE", "UPNS").put("CUID", "user1"))
        expect("200", ".REG_SERVICE_AND_USER_FOR_CHANGE")
        // A different config object, not an equal one, is what shows that the change parsed the
        // config anew rather than keeping the old one.
        assertNotSame(config, push.getPushConfigInfo(app))
        assertNotEquals(old, token())
        assertEquals(listOf("user1", token()), listOf(service()!!["CUID"], service()!!["PSID"]))
        assertEquals("UPNS", PushUtils.getStringFromStorage("EDIT_PUSH_TYPE", app))
    }

    @Test
    fun tokenChangeCheck() {
        register()
        val answers = ArrayList<Int>()
        val handler = Handler(Looper.getMainLooper()) { answers.add(it.what) }
        push.isGCMTokenChanged(app, handler)
        // The handler records each message's what: a check made with the registered token must
        // answer 2, and after deleteInstanceId, which makes the next token a new UUID, it must
        // answer 1. The list is compared whole, so an extra or missing answer never matches and
        // the wait runs out.
        waitFor("same token") { answers == listOf(2) }
        FirebaseInstanceId.getInstance().deleteInstanceId()
        push.isGCMTokenChanged(app, handler)
        waitFor("new token") { answers == listOf(2, 1) }
    }

    @Test
    fun refusedAuthKeyIsFetchedAgainOnce() {
        register()
        server.revokeAuthKeys()
        server.requests.clear()
        push.getResigterService(app)
        expect("200", ".IS_REGISTERED_SERVICE")
        // After revokeAuthKeys the server answers 40100 to the old key. The expected paths show
        // one key fetch between two service checks, and the final 200 shows that the repeated
        // check carried the new key.
        assertEquals(listOf("rcv_get_service.ctl", "asking_authorization.ctl", "rcv_get_service.ctl"),
                server.requests.map { it["PATH"] })
    }

    @Test
    fun unreachableServerGives300OrAuthKeyFailureAfterItsRetry() {
        register()
        init(url = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        push.registPushUser(app, "user2", "Lee")
        expect("300", ".REG_USER")
        // with no auth key kept, its request fails too: tried once more, then reported
        PushUtils.setVariable(app, "GCM_AUTHKEY", "")
        push.registPushUser(app, "user2", "Lee")
        expect("400", ".REG_USER")
    }
}
