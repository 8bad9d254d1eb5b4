/*
 * Runs HomeActivity's V2Ray path under Robolectric, with a loopback ServerSocket acting as the
 * server that the stub core connects to. start grants VPN consent, points Netherlands 2 at the
 * listener and opens the home screen. After a tap, startService builds the V2RayVpnService that
 * Robolectric only recorded, and connect waits for the app's alarm before its checks. The tests
 * cover the alarm, consent, moving to the next server, disconnecting, importing links, and what
 * leaving or closing the screen sends.
 */
package dalnorix.vpn.proxy.mainApp

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.os.Process
import android.os.SystemClock
import android.view.View
import config.ConfigManager
import dalnorix.vpn.proxy.R
import dalnorix.vpn.proxy.v2.service.V2RayVpnService
import dalnorix.vpn.proxy.v2.util.MessageUtil
import dalnorix.vpn.proxy.v2.util.MmkvManager
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class V2RayTest {
    /**
     * A free loopback port; connects succeed through the backlog until it is closed.
     */
    private val listener = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    @After
    fun close() = listener.close()

    /**
     * Stays null until the app schedules an alarm.
     */
    private fun HomeActivity.alarm() = shadowOf(getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()

    /** Netherlands 2, a vless link, pointed at this test's listener; VPN consent given before. */
    private fun start(): ActivityController<HomeActivity> {
        // A null prepare result means VpnService.prepare returns null, so consent counts as
        // already given.
        ShadowVpnService.setPrepareResult(null)
        // Every occurrence of 10088 in the text is swapped.
        loadConfig("Netherlands 2") { it.replace("10088", listener.localPort.toString()) }
        return startHome()
    }

    /** Android's part: creates the service that the app started. */
    private fun startService() {
        val intent = shadowOf(app).nextStartedService
        assertEquals(V2RayVpnService::class.java.name, intent.component!!.className)
        Robolectric.buildService(V2RayVpnService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Counts the stop broadcasts sent since the test began, so each check sees the running total.
     */
    private fun stops() = shadowOf(app).broadcastIntents.count {
        it.action == MessageUtil.ACTION_SERVICE && it.getIntExtra("key", 0) == MessageUtil.MSG_STATE_STOP
    }

    private fun connect(home: HomeActivity) {
        home.findViewById<View>(R.id.status).performClick()
        // Checked right after the tap, before the service exists; the text ends in a single
        // ellipsis character.
        assertEquals("Connecting…", home.status)
        startService()
        waitFor { home.alarm() != null }
        idle(6)
    }

    private fun encode(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    @Test
    fun connectSetsTheAlarmAndOpensTheResultScreen() {
        val home = start().get()
        connect(home)
        assertEquals("Connected", home.status)
        // The alarm must lie more than 59 minutes ahead: at elapsedRealtime 0 it must exceed
        // 3,540,000 ms.
        assertTrue(home.alarm()!!.triggerAtMs > SystemClock.elapsedRealtime() + 59 * 60_000)
        assertEquals(ResultActivity::class.java.name, home.nextStarted().component!!.className)
    }

    @Test
    fun withoutConsentTheServiceWaitsForIt() {
        val home = start().get()
        val consent = Intent("consent")
        ShadowVpnService.setPrepareResult(consent)
        home.findViewById<View>(R.id.status).performClick()
        assertNull(shadowOf(app).peekNextStartedService())
        val request = shadowOf(home).nextStartedActivityForResult
        // Intent doesn't override equals, so this passes only if the app starts the very intent
        // that prepare returned.
        assertEquals(consent, request.intent)
        // Cleared before the result, so that a later prepare call finds consent given.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null)
        waitFor { shadowOf(app).peekNextStartedService() != null }
        startService()
        // The one start was taken, and no second start is queued.
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun aFailedDelayTestMovesToTheNextServerAndTriesIt() {
        val home = start().get()
        home.findViewById<View>(R.id.status).performClick()
        startService()
        listener.accept().close() // the start's connection; nothing listens for the delay test
        listener.close()
        // measureDelay gives 0 once the listener is closed, and the app must then select the next
        // server.
        waitFor { ConfigManager.getInstance(app).getSelectedConfig(true) == "Netherlands 3" }
        idle(1)
        startService()
    }

    @Test
    fun disconnectAsksWaitsAndStops() {
        val home = start().get()
        connect(home)
        home.disconnect()
    }

    @Test
    fun theAlarmStopsTheConnection() {
        val home = start().get()
        connect(home)
        // Sends the alarm's PendingIntent directly instead of waiting for it to fire.
        home.alarm()!!.operation!!.send()
        waitFor { home.status == "Tap to connect" }
    }

    @Test
    fun importsFileServersAndShareLinksPlainOrBase64() {
        val home = start().get()
        val vmess = "vmess://" + encode("""{"ps":"A","add":"127.0.0.1","port":"1"}""")
        // Links one to a line, so both A and B must be added.
        home.importBatchConfig("$vmess\nvless://id@127.0.0.1:2#B")
        home.importBatchConfig(encode("vless://id@127.0.0.1:3#C"))
        // Text that is not a link adds nothing, as the final list shows.
        home.importBatchConfig("not a server")
        home.addServer("file://" + encode("""{"outbounds":[{"settings":{"vnext":[{"address":"127.0.0.1","port":4}]}}]}""") + "#D")
        val servers = MmkvManager.decodeServerList().map { MmkvManager.decodeServerConfig(it)!! }
        assertEquals(listOf("Netherlands 2", "A", "B", "C", "D"), servers.map { it.remarks })
        // The port comes from the vnext entry of the Base64 config.
        assertEquals(4, servers.last().proxyServer()!!.port)
    }

    @Test
    fun leavingMidAttemptStopsAndClosingWhileConnectedLeavesItUp() {
        val attempt = start()
        attempt.get().findViewById<View>(R.id.status).performClick()
        attempt.pause()
        // Pausing mid-attempt sends exactly one stop.
        assertEquals(1, stops())

        val connected = startHome()
        connect(connected.get())
        connected.pause().stop().destroy()
        // Still one: closing while connected sent no further stop, and the process was not killed.
        assertEquals(1, stops())
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
    }
}
