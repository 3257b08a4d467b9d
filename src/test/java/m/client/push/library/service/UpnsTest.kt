package m.client.push.library.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import core.RobolectricTest
import m.client.push.library.PushManager
import m.client.push.library.common.PushServiceInfo
import m.client.push.library.utils.PushUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import stubs.ReceiverServer
import stubs.UpnsBroker
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The UPNS connection with the config res/ManifestUpns.xml (a test asset), the receiver server
 * stand-in and a Moquette broker as the UPNS server.
 */
class UpnsTest : RobolectricTest() {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: ReceiverServer
    private lateinit var broker: UpnsBroker
    private val others = ArrayList<UpnsBroker>()

    /** ACTION_COMPLETED broadcasts, as a receiver registered by the app gets them (main thread). */
    private val completed = ArrayList<Intent>()

    /** The results a GCMReceiverService hands to taskCompleted, as an app's subclass gets them. */
    private val results = CopyOnWriteArrayList<Map<String, String>>()
    private val service = object : GCMReceiverService() {
        override fun taskCompleted(map: Map<String, String>) {
            results.add(map)
        }
    }

    @Before
    fun startServers() {
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                completed.add(intent)
            }
        }, IntentFilter(app.packageName + ".ACTION_COMPLETED"), Context.RECEIVER_NOT_EXPORTED)
        broker = UpnsBroker.start()
        server = ReceiverServer.start(0)
        server.upnsHost = "127.0.0.1"
        server.upnsPort = broker.port()
        PushUtils.setUserStringToStorage("KEY_MANIFEST_FILE", "res/ManifestUpns.xml", app)
        PushManager.isPushInit = false
        PushManager.getInstance().removePushConfigInfo()
        // With no licence the parse ends at the app id, before the receiver part, so the second
        // call puts the custom receiver URL on the loaded (UPNS) config.
        val custom = JSONObject().put("CUSTOM_RECEIVER_SERVER_URL", server.url())
        repeat(2) { PushManager.getInstance().initPushConfigInfo(app, custom) }
    }

    @After
    fun stopServers() {
        UPNSJobService.stop()
        server.stop()
        broker.stop()
        others.forEach { it.stop() }
    }

    private fun otherBroker() = UpnsBroker.start().also { others.add(it) }

    private fun url(b: UpnsBroker) = "tcp://127.0.0.1:${b.port()}"

    private fun stored(key: String) = PushUtils.getStringFromStorage(key, app)

    /** Runs the main looper until done holds and no connect task is running. */
    private fun waitFor(what: String, done: () -> Boolean) = waitUntil(what) {
        val task = UPNSJobService.getInstance().mConnectTask
        done() && (task == null || task.status != AsyncTask.Status.RUNNING)
    }

    private fun completed(bundle: String) = completed.filter { it.getStringExtra("BUNDLE") == bundle }

    /** One client connected to the broker, which has seen that many connects (its lists trail a little). */
    private fun UpnsBroker.connected(connects: Int) = connectedClients() == 1 && this.connects.size == connects

    /** Registers as the app does (CUID = device id); returns the PSID once the client is connected. */
    private fun register(to: UpnsBroker = broker, count: Int = 1): String {
        val user = JSONObject().put("CUID", PushUtils.getDeviceId(app))
        PushManager.getInstance().registerServiceAndUser(app, user)
        waitFor("registration and connect") {
            completed(".REG_SERVICE_AND_USER").size == count && to.connected(1)
        }
        return stored("UPNS_PSID")
    }

    @Test
    fun registerServiceAndUserStoresUpnsAddressAndConnects() {
        val psid = register()
        assertTrue(completed(".REG_SERVICE_AND_USER")[0].getStringExtra("RESULT")!!.contains("RESULT_CODE=200"))
        assertEquals(url(broker), stored("UPNS_SERVER_URL"))
        assertEquals(listOf(psid), broker.connects)
        assertTrue(PushUtils.isServiceRunning(app))
    }

    @Test
    fun stopAndStartPushServiceBroadcasts() {
        val psid = register()
        PushManager.getInstance().stopPushService(app)
        waitFor("disconnect") { broker.connectedClients() == 0 && broker.disconnects.size == 1 }
        assertEquals(listOf(psid), broker.disconnects)
        assertFalse(PushUtils.isServiceRunning(app))

        PushManager.getInstance().startPushService(app)
        waitFor("reconnect") { broker.connected(2) }
        assertEquals(listOf(psid, psid), broker.connects)
    }

    @Test
    fun serverConfigReconnectsOnChangedKeepAliveAndStopsOnServiceStop() {
        register()
        // The first config reconnects, though its keep-alive (1 min) is the stored 60 s.
        service.getServerConfig(app)
        waitFor("first config") { results.size == 1 && broker.connected(2) }

        server.keepAliveMinutes = 2
        service.getServerConfig(app)
        waitFor("keep-alive reconnect") { results.size == 2 && broker.connected(3) }
        assertEquals("120", stored("KEY_MQTT_KEEP_ALIVE_TIME"))

        server.serviceStop = "Y"
        service.getServerConfig(app)
        waitFor("service stop") { results.size == 3 && broker.connectedClients() == 0 }
        assertEquals(3, broker.connects.size)
        assertFalse(PushUtils.isServiceRunning(app))
    }

    @Test
    fun reallocatedAddressIsStoredAndUsedOnNextConnect() {
        val psid = register()
        val moved = otherBroker()
        server.upnsPort = moved.port()
        service.getReconnectInfo(app)
        waitFor("reallocation") { results.size == 1 }
        assertEquals("200", results[0]["RESULT_CODE"])
        assertEquals(url(moved), stored("UPNS_SERVER_URL"))

        PushManager.getInstance().stopPushService(app)
        waitFor("disconnect") { broker.connectedClients() == 0 }
        PushManager.getInstance().startPushService(app)
        waitFor("connect to the new address") { moved.connected(1) }
        assertEquals(listOf(psid), moved.connects)
    }

    @Test
    fun changedUpnsAddressOrPsidReconnects() {
        val psid = register()

        // CHANGED_UPNS_URL: the same PSID at a new broker address.
        val moved = otherBroker()
        server.upnsPort = moved.port()
        register(to = moved, count = 2)
        waitFor("the old broker left") { broker.connectedClients() == 0 }
        assertEquals(url(moved), stored("UPNS_SERVER_URL"))
        assertEquals(listOf(psid), moved.connects)

        // CHANGED_PSID: the server lost the device, and a registration without PSID gets a new one.
        server.services.clear()
        service.registServiceAndUser(app, PushServiceInfo().apply {
            pnsid = "UPNS"
            cuid = PushUtils.getDeviceId(app)
            cname = "GUEST"
            deviceId = PushUtils.getDeviceId(app)
            receivertServerUrl = server.url()
        })
        waitFor("reconnect with the new PSID") { results.size == 1 && moved.connected(2) }
        val newPsid = stored("UPNS_PSID")
        assertNotEquals(psid, newPsid)
        assertEquals(listOf(psid, newPsid), moved.connects)
    }
}
