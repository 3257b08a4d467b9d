/*
 * Checks the push library's logging: levels taken from a manifest variant, the file log under
 * filesDir, hex dumps, and error lines posted to a log server.
 */
package m.client.push.library

import m.client.push.library.common.Logger
import m.client.push.library.common.PushLog
import m.client.push.library.utils.PushUtils
import org.hamcrest.CoreMatchers.allOf
import org.hamcrest.CoreMatchers.containsString
import org.hamcrest.CoreMatchers.not
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThat
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.nio.ByteBuffer

class LoggingTest : PushTest() {

    @Test
    fun levelsAndFileLog() {
        init("res/ManifestLog.xml")
        // This manifest variant sets both loggers to ALL.
        assertEquals(listOf(PushLog.ALL, PushLog.ALL), listOf(PushLog.setLevel, Logger.setLevel))
        Logger.d("debug shown")
        // Once debug is off, later debug and info lines stay out of the file while errors still
        // reach it.
        PushLog.setDebugOn(false)
        Logger.d("debug hidden")
        PushLog.i("T", "info hidden")
        Logger.e("error shown")
        assertThat(File(app.filesDir, "push_log.txt").readText(), allOf(containsString("setpushtype [GCM]"),
                containsString("debug shown"), containsString("error shown"), not(containsString("hidden"))))

        // a hex dump of a buffer from an offset shows the bytes from there
        Logger.HEX_LOG = true
        // Dumping 4 bytes from offset 2 of "0123456789" covers the characters 2 to 5, whose ASCII
        // codes are 0x32 to 0x35.
        Logger.printHex("T", ByteBuffer.wrap("0123456789".toByteArray()), 2, 4)
        Logger.HEX_LOG = false
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("32:33:34:35:") })
    }

    @Test
    fun emptyTokenGives600AndErrorLogReachesLogServer() {
        PushUtils.setStringToStorage("CUSTOM_LOG_SERVER_URL", server.url() + "log", app)
        init()
        PushUtils.mIsSendLog = true
        // the FCM stand-in hands out its stored token, here none
        app.getSharedPreferences("com.google.firebase.iid.stand_in", 0).edit().putString("token", "").commit()
        // With an empty token, the call must report 600 and register nothing, and the log server
        // must get one error line.
        push.registerServiceAndUser(app, "user1", "Kim")
        expect("600", ".REG_SERVICE_AND_USER")
        assertTrue(server.services.isEmpty())
        assertThat(server.logs.single()["LOG"], containsString("gcm token is null"))
    }
}
