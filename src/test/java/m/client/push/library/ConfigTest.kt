/*
 * Checks how the push library reads its settings: values parsed from the app's push config, the
 * encrypted storage they land in, receiver and UMPC URLs overridden by custom keys, and the guest
 * rule. PushTest supplies app, push, server and helpers, and init with a resource path loads a
 * different manifest variant.
 */
package m.client.push.library

import android.content.Context
import m.client.push.library.common.PushConstants
import m.client.push.library.utils.PushUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.ReceiverServer

class ConfigTest : PushTest() {

    /**
     * Opens the SharedPreferences file named after the package plus a suffix, so raw stored
     * entries can be inspected.
     */
    private fun store(name: String) = app.getSharedPreferences(app.packageName + name, Context.MODE_PRIVATE)

    @Test
    fun parsesAppConfig() {
        val config = push.getPushConfigInfo(app)
        assertEquals(listOf("GCM", "GCM", server.url()), listOf(config.pushType, config.propertyPushType, config.receiverServerUrl))
        assertTrue(config.allowGuest)
        assertEquals("000000000000", PushConstants.GCM_SENDER_ID)
        assertEquals("locknlockmall", PushUtils.getAppId(app))
        assertEquals(10000, PushUtils.getIntFromStorage("KEY_RECEIVER_SERVER_TIMEOUT", app, 0))
        // plain keys are kept encrypted, key and value
        assertEquals("GCM", PushUtils.getStringFromStorage("API_TYPE", app))
        val raw = store(".PUSH_CONFIG_40").all
        // The raw store must hold entries but show neither the plain key nor the plain value,
        // while reads through PushUtils still return the plain value.
        assertTrue(raw.isNotEmpty() && "API_TYPE" !in raw.keys && "GCM" !in raw.values)
    }

    @Test
    fun configWithoutProjectIdStopsAtTheMissingLicence() {
        push.setCurrentCallback(app, "cb1")
        init("res/ManifestPlain.xml")
        // No licence ships and none is made: the parse ends at the app id, so storage-encrypt n is
        // never applied and the old store is not migrated.
        assertTrue(PushUtils.getUserBooleanFromStorage("KEY_IS_ENCRYPTION", app, true))
        assertEquals(null, store(".PUSH_USER").getString("CALLBACK", null))
        assertEquals("cb1", push.getCurrentCallback(app))
    }

    @Test
    fun customReceiverUrlReplacesConfigServer() {
        val other = ReceiverServer.start(0)
        try {
            // The URL goes in without a trailing slash and reads back with one.
            push.initPushConfigInfo(app, JSONObject().put("CUSTOM_RECEIVER_SERVER_URL", other.url().trimEnd('/')))
            assertEquals(other.url(), push.getPushConfigInfo(app).receiverServerUrl)
            register()
            assertEquals(setOf("user1"), other.users.keys)
            // Registration must reach only the other server.
            assertTrue(server.requests.isEmpty())
        } finally {
            other.stop()
        }
    }

    @Test
    fun customUmpcUrlReplacesConfigServer() {
        PushUtils.setStringToStorage("CUSTOM_UMPC_SERVER_URL", "https://umpc2.retailhub.example", app)
        init("res/ManifestUmpc.xml")
        assertEquals("https://umpc2.retailhub.example/", PushUtils.getStringFromStorage("UMPC_SERVER_URL", app))
    }

    @Test
    fun guestRefusedWhenAllowGuestIsOff() {
        init("res/ManifestNoGuest.xml")
        push.registerServiceAndUser(app, JSONObject())
        push.registPushUser(app, "guest", "")
        register()
        // With guests refused, sent must count 1 for the service-and-user call and 0 for the guest
        // user call, and the server must hold only user1.
        assertEquals(listOf(1, 0), listOf(sent(".GCM_REG_SERVICE_AND_USER"), sent(".GCM_REG_USER")))
        assertEquals(listOf("user1"), server.services.values.map { it["CUID"] })
    }
}
