/*
 * Checks the push library's message calls against ReceiverServer: sending a message, receive and
 * read confirms, group changes, badge and alive reports, and values kept in local storage. Each
 * call is checked with expect against a result code and a broadcast suffix, and calls that need a
 * registered device run register first.
 */
package m.client.push.library

import android.os.Looper
import m.client.push.library.common.ReadMessageInfo
import m.client.push.library.utils.PushUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.ReceiverServer

class MessageTest : PushTest() {

    @Test
    fun sendMessage() {
        register()
        push.sendPushMessage(app, "user1", "Kim", "세일 & 50%", "default", "", "T", "shop", "{}", "1", "N", "svc")
        expect("200", ".SEND_MESSAGE")
        val m = server.messages.values.single()
        // The server must store the text as sent, the user as CUID, the registered token as PSID,
        // and the badge number.
        assertEquals(listOf("세일 & 50%", "user1", token(), "1"), listOf(m["MESSAGE"], m["CUID"], m["PSID"], m["BADGENO"]))
    }

    @Test
    fun receiveAndReadConfirm() {
        val info = ReadMessageInfo().apply { pnsid = "GCM"; seqNo = "7"; cuid = "user1" }
        push.pushMessageReceiveConfirm(app, info)
        expect("200", ".RECEIVE_CONFIRM")
        push.pushMessageReadConfirm(app, info)
        expect("200", ".READ_CONFIRM")
        assertEquals(listOf("7", "7"), listOf(server.acks.single()["SEQNO"], server.reads.single()["SEQNO"]))
    }

    @Test
    fun groupRegisterAndUnregister() {
        register()
        push.registerUserGroup(app, "vip")
        expect("200", ".REG_GROUP")
        assertEquals(setOf("vip"), server.groups["user1"])
        push.unregisterUserGroup(app, "vip")
        expect("200", ".UNREG_GROUP")
        assertEquals(emptySet<String>(), server.groups["user1"])
    }

    @Test
    fun badgeIsSentOnceRegistered() {
        push.initBadgeNo(app, "3")
        shadowOf(Looper.getMainLooper()).idle()
        // Before registration, initBadgeNo sends nothing even after the looper idles.
        assertEquals(0, sent(".GCM_INITBADGENO"))
        register()
        push.initBadgeNo(app, "3")
        expect("200", ".INITBADGENO")
        // Badges are kept per device id and push type.
        assertEquals("3", server.badges[ReceiverServer.key(PushUtils.getDeviceId(app), "GCM")])
    }

    @Test
    fun appAliveIsSentOncePerDay() {
        register()
        push.reqAppAlive(app)
        expect("200", ".APPALIVE")
        assertNotNull(server.alive[ReceiverServer.key(PushUtils.getDeviceId(app), "GCM")])
        push.reqAppAlive(app)
        // A second alive request must add no broadcast, so the count stays at 1.
        assertEquals(1, sent(".GCM_APPALIVE"))
    }

    @Test
    fun storedUserInfoPushJsonDataAndCallbackId() {
        push.setUserInfo(app, "user1", "Kim", "01012345678")
        val info = push.getUserInfo(app)
        // The PSID was never set here, so it must read back as an empty string.
        assertEquals(listOf("user1", "Kim", "01012345678", ""),
                listOf("CLIENT_UID", "CLIENT_NAME", "CLIENT_PHONENUMBER", "CLIENT_PSID").map(info::getString))
        push.removeUserInfo(app)
        // After removal, the user id must read as empty rather than missing.
        assertEquals("", push.getUserInfo(app).getString("CLIENT_UID"))

        push.setPushJsonData(app, "{\"url\":\"/sale\"}")
        assertEquals(listOf("SUCCESS", "{\"url\":\"/sale\"}"), listOf(push.hasPushJsonData(app), push.getPushJsonData(app)))
        push.removePushJsonData(app)
        // hasPushJsonData answers with the strings SUCCESS or FAIL, not a boolean.
        assertEquals("FAIL", push.hasPushJsonData(app))

        push.setCurrentCallback(app, "cb1")
        assertEquals("cb1", push.getCurrentCallback(app))
    }
}
