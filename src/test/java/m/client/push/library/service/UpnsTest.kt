package m.client.push.library.service

import android.os.AsyncTask
import android.os.SystemClock
import core.RobolectricTest
import m.client.push.library.PushManager
import m.client.push.library.common.PushConstants
import m.client.push.library.common.PushServiceInfo
import m.client.push.library.utils.PushUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import stubs.ReceiverServer
import stubs.UpnsBroker
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The UPNS connection with the config res/ManifestUpns.xml (a test asset), the receiver server
 * stand-in and a Moquette broker as the UPNS server.
 */
class UpnsTest : RobolectricTest() {

    /**
     * Extra brokers from otherBroker(). They are stopped after each test along with the main one.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: ReceiverServer
    private lateinit var broker: UpnsBroker
    private val others = ArrayList<UpnsBroker>()

    /** ACTION_COMPLETED broadcasts, as a receiver registered by the app gets them (main thread). */
    private val completed = received(".ACTION_COMPLETED")

    /** The results a GCMReceiverService hands to taskCompleted, as an app's subclass gets them. */
    private val results = CopyOnWriteArrayList<Map<String, String>>()
    /**
     * Calls made on this object report through taskCompleted into results, which the waits below
     * count.
     */
    private val service = object : GCMReceiverService() {
        override fun taskCompleted(map: Map<String, String>) {
            results.add(map)
        }
    }

    @Before
    fun startServers() {
        broker = UpnsBroker.start()
        // Port 0 lets the system pick a free port. The receiver server then hands out the broker's
        // actual port as the UPNS address.
        server = ReceiverServer.start(0)
        server.upnsHost = "127.0.0.1"
        server.upnsPort = broker.port()
        PushUtils.setUserStringToStorage("KEY_MANIFEST_FILE", "res/ManifestUpns.xml", app)
        // Both are cleared so each test loads res/ManifestUpns.xml again rather than a config left
        // by an earlier test.
        PushManager.isPushInit = false
        PushManager.getInstance().removePushConfigInfo()
        // With no licence the parse ends at the app id, before the receiver part, so the second
        // call puts the custom receiver URL on the loaded (UPNS) config.
        val custom = JSONObject().put("CUSTOM_RECEIVER_SERVER_URL", server.url())
        repeat(2) { PushManager.getInstance().initPushConfigInfo(app, custom) }
        // The app id a licence would give: none ships, and the receiver server refuses an empty one.
        PushUtils.setStringToStorage("PACKAGE_NAME", "locknlockmall", app)
    }

    @After
    fun stopServers() {
        // The service stops before the broker, so the lost connection does not start the retry
        // that the lost-connection test relies on.
        UPNSJobService.stop()
        server.stop()
        broker.stop()
        others.forEach { it.stop() }
    }

    private fun otherBroker() = UpnsBroker.start().also { others.add(it) }

    private fun url(b: UpnsBroker) = "tcp://127.0.0.1:${b.port()}"

    private fun stored(key: String) = PushUtils.getStringFromStorage(key, app)

    /** Runs the main looper until done holds and no connect task is running. */
    private fun waitFor(what: String, advance: Long = 0, done: () -> Boolean) = waitUntil(what, advance = advance) {
        // A connect task still running can change stored values after done() holds, so the wait
        // also needs it finished.
        val task = UPNSJobService.getInstance().mConnectTask
        done() && (task == null || task.status != AsyncTask.Status.RUNNING)
    }

    private fun completed(bundle: String) = completed.filter { it.getStringExtra("BUNDLE") == bundle }

    /** One client connected to the broker, which has seen that many connects (its lists trail a little). */
    private fun UpnsBroker.connected(connects: Int) = connectedClients() == 1 && this.connects.size == connects

    /** Config requests answered by the receiver server: each connect asks for one. */
    private fun configs() = server.requests.count { it["PATH"] == "rcv_comm_configuration.ctl" }

    /**
     * Summed over every broker, because each connect asks the receiver server for one config. This
     * is compared against configs().
     */
    private fun allConnects() = broker.connects.size + others.sumOf { it.connects.size }

    /**
     * Registers as the app does (CUID = device id); returns the PSID once the client is connected
     * and each connect's config is answered. The first config ever answered connects once more.
     */
    private fun register(to: UpnsBroker = broker, count: Int = 1, connects: Int = 2): String {
        val user = JSONObject().put("CUID", PushUtils.getDeviceId(app))
        PushManager.getInstance().registerServiceAndUser(app, user)
        waitFor("registration and connect", advance = 50) {
            // count is the total of REG_SERVICE_AND_USER broadcasts so far, including earlier
            // registrations in the same test.
            completed(".REG_SERVICE_AND_USER").size == count && to.connected(connects) && configs() == allConnects()
        }
        return stored("UPNS_PSID")
    }

    @Test
    fun registerServiceAndUserStoresUpnsAddressConnectsAndAsksForTheConfig() {
        val psid = register()
        assertTrue(completed(".REG_SERVICE_AND_USER")[0].getStringExtra("RESULT")!!.contains("RESULT_CODE=200"))
        assertEquals(url(broker), stored("UPNS_SERVER_URL"))
        // One registration gives two connects with the same PSID, and so two config requests.
        assertEquals(listOf(psid, psid), broker.connects)
        assertEquals(2, configs())
        assertTrue(PushUtils.isServiceRunning(app))
    }

    @Test
    fun messageOnTheDeviceTopicReachesTheApp() {
        val messages = received(".UPNS_MESSAGE_ARRIVED")
        val psid = register()
        broker.publish("other", "not this device's")
        broker.publish(psid, "{\"TITLE\":\"세일\"}")
        waitFor("message") { messages.isNotEmpty() }
        assertEquals(listOf("{\"TITLE\":\"세일\"}"), messages.map { it.getStringExtra("MESSAGE") })
    }

    @Test
    fun stopAndStartPushServiceBroadcastsAndStopPushAgent() {
        val psid = register()
        PushManager.getInstance().stopPushService(app)
        // After register's two connects, stopping brings the broker's disconnects to 2.
        waitFor("disconnect") { broker.connectedClients() == 0 && broker.disconnects.size == 2 }
        assertFalse(PushUtils.isServiceRunning(app))

        PushManager.getInstance().startPushService(app)
        // 3 = the two connects from register plus this one. Each connect adds one config, so
        // configs() is 3.
        waitFor("reconnect") { broker.connected(3) && configs() == 3 }
        assertEquals(listOf(psid, psid, psid), broker.connects)

        PushManager.getInstance().stopPushAgent(app)
        waitFor("agent stop") { broker.connectedClients() == 0 && broker.disconnects.size == 3 }
        assertFalse(PushUtils.isServiceRunning(app))
    }

    @Test
    fun stopDoesNotWaitForAConnectInProgress() {
        // A server that takes the TCP connection and never answers.
        ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")).use { silent ->
            PushUtils.setStringToStorage("UPNS_SERVER_URL", "tcp://127.0.0.1:${silent.localPort}", app)
            UPNSJobService.getInstance().actionReconnect(app)
            // Blocks until the client's TCP connection arrives, so stop is called while the
            // handshake waits unanswered.
            silent.accept().use {
                // Stop runs on its own thread, so a blocking stop fails the assertion after 1 s
                // instead of hanging the test.
                val stop = Thread { UPNSJobService.stop() }.apply { start() }
                stop.join(1000)
                assertFalse(stop.isAlive)
                assertFalse(PushUtils.isServiceRunning(app))
            }
        }
    }

    @Test
    fun serverConfigReconnectsOnChangedKeepAliveAndStopsOnServiceStop() {
        register()
        server.keepAliveMinutes = 2
        service.getServerConfig(app)
        // Moving keep-alive from 1 to 2 minutes causes a third connect and a fourth config. The
        // value is stored in seconds: 2 × 60 = 120.
        waitFor("keep-alive reconnect") { results.size == 1 && broker.connected(3) && configs() == 4 }
        assertEquals("120", stored("KEY_MQTT_KEEP_ALIVE_TIME"))

        server.serviceStop = "Y"
        service.getServerConfig(app)
        waitFor("service stop") { results.size == 2 && broker.connectedClients() == 0 }
        // Still 3, because SERVICE_STOP=Y disconnects without connecting again.
        assertEquals(3, broker.connects.size)
        assertTrue(PushUtils.getBoolFromStorage("UPNS_STOP", app))
        assertFalse(PushUtils.isServiceRunning(app))
    }

    @Test
    fun lostConnectionIsRetriedAndAFailedConnectAsksForANewAddressUnlessTheServiceIsStopped() {
        val psid = register()
        val lost = SystemClock.uptimeMillis()
        // The broker goes away: the retry fails, and the receiver server hands out another.
        broker.stop()
        val moved = otherBroker()
        server.upnsPort = moved.port()
        // configs() == 3 counts two configs from register and one from the connect to the moved
        // broker.
        waitFor("retry, new address and connect", advance = 100) { moved.connected(1) && configs() == 3 }
        // The retry interval and then the reallocation interval must both pass before the moved
        // broker is reached.
        assertTrue(SystemClock.uptimeMillis() - lost >= PushConstants.RETRY_INTERVAL_CNT1 + PushConstants.REALLOCATE_INTERVAL_CNT1)
        assertEquals(1, server.requests.count { it["PATH"] == "reAllocateUpns.ctl" })
        assertEquals(url(moved), stored("UPNS_SERVER_URL"))
        assertEquals(listOf(psid), moved.connects)

        // UPNS_STOP, as a config with SERVICE_STOP=Y leaves it: no retry; the app's start connects.
        PushUtils.setBoolToStorage("UPNS_STOP", true, app)
        // Kept to show below that no new connect task is made while UPNS_STOP is set.
        val last = UPNSJobService.getInstance().mConnectTask
        moved.drop(psid)
        waitFor("connection lost") { !PushUtils.isServiceRunning(app) }
        val dropped = SystemClock.uptimeMillis()
        // The clock runs 1 s past the retry interval, so a retry would have begun by then.
        waitFor("the retry's time", advance = 100) { SystemClock.uptimeMillis() > dropped + PushConstants.RETRY_INTERVAL_CNT1 + 1000 }
        assertSame(last, UPNSJobService.getInstance().mConnectTask)
        PushManager.getInstance().startPushService(app)
        waitFor("start") { moved.connected(2) && configs() == 4 }
        assertFalse(PushUtils.getBoolFromStorage("UPNS_STOP", app))
    }

    @Test
    fun changedUpnsAddressOrPsidReconnects() {
        val psid = register()

        // CHANGED_UPNS_URL: the same PSID at a new broker address.
        val moved = otherBroker()
        server.upnsPort = moved.port()
        // This is the second REG_SERVICE_AND_USER broadcast and the first connect at the moved
        // broker.
        register(to = moved, count = 2, connects = 1)
        waitFor("the old broker left") { broker.connectedClients() == 0 }
        assertEquals(url(moved), stored("UPNS_SERVER_URL"))
        assertEquals(listOf(psid), moved.connects)

        // CHANGED_PSID: the server lost the device, and a registration without PSID gets a new one.
        server.services.clear()
        service.registServiceAndUser(app, PushServiceInfo().apply {
            pnsid = "UPNS"
            appId = PushUtils.getAppId(app)
            cuid = PushUtils.getDeviceId(app)
            cname = "GUEST"
            deviceId = PushUtils.getDeviceId(app)
            receivertServerUrl = server.url()
        })
        waitFor("reconnect with the new PSID") { results.size == 1 && moved.connected(2) }
        val newPsid = stored("UPNS_PSID")
        assertNotEquals(psid, newPsid)
        assertEquals(listOf(psid, newPsid), moved.connects)

        // Unregistered and registered again: a new PSID at the same address (RECONNECT_IF_NECESSARY).
        PushManager.getInstance().unregisterPushService(app)
        waitFor("unregistration") { completed(".UNREG_PUSHSERVICE").size == 1 }
        // This is the third broadcast, and the third connect at the moved broker uses the new
        // PSID.
        val thirdPsid = register(to = moved, count = 3, connects = 3)
        assertNotEquals(newPsid, thirdPsid)
        assertEquals(listOf(psid, newPsid, thirdPsid), moved.connects)
    }
}
