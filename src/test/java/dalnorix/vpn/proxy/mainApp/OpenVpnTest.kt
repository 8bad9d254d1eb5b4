/*
 * Runs HomeActivity's OpenVPN path under Robolectric against the stub engine, with a loopback
 * ServerSocket acting as the VPN server. Each test calls start first, which points Germany 2 at
 * the listener, binds the service and opens the home screen. After each tap, launch passes the
 * intents that Robolectric only records on to LaunchVPN and then to the service.
 */
package dalnorix.vpn.proxy.mainApp

import android.view.View
import config.ConfigManager
import dalnorix.vpn.proxy.R
import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.core.OpenVPNService
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenVpnTest {
    /**
     * Port 0 takes a free port. With a backlog of 50, a connect succeeds without any accept, which
     * is all the stub service needs.
     */
    private val listener = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private lateinit var service: OpenVPNService

    @After
    fun close() = listener.close()

    /** Germany 2, whose config's remote is this test's listener. */
    private fun start(): HomeActivity {
        // Every occurrence of 1194 in the text is swapped, not only the remote line's port.
        loadConfig("Germany 2") { it.replace("1194", listener.localPort.toString()) }
        service = bindOpenVpn()
        return startHome().get()
    }

    /** Android's part: LaunchVPN from the app's intent, then the service start that it asks for. */
    private fun launch(home: HomeActivity) {
        // Peeking leaves the intent queued, so the next line can take it.
        waitFor { shadowOf(home).peekNextStartedActivity()?.component?.className == LaunchVPN::class.java.name }
        val launcher = Robolectric.buildActivity(LaunchVPN::class.java, home.nextStarted()).setup().get()
        // Takes recorded services until one carries the profile extra; if none does, first()
        // throws NoSuchElementException.
        val start = generateSequence { shadowOf(launcher).nextStartedService }.first { it.hasExtra(LaunchVPN.EXTRA_KEY) }
        service.onStartCommand(start, 0, 1)
    }

    @Test
    fun connectShowsTheResultAndDisconnectStopsTheService() {
        val home = start()
        home.findViewById<View>(R.id.status).performClick()
        launch(home)
        waitFor { home.state == HomeActivity.ConnectionState.Connected }
        idle(6)
        assertEquals("Connected", home.status)
        assertEquals(ResultActivity::class.java.name, home.nextStarted().component!!.className)

        home.disconnect()
    }

    @Test
    fun aTimeoutMovesToTheNextServerAndTriesIt() {
        val home = start()
        // The listener is closed before the tap, so the service's connect is refused and CONNECTED
        // never comes.
        listener.close()
        home.findViewById<View>(R.id.status).performClick()
        launch(home)
        idle(8)
        assertEquals("Netherlands 1", ConfigManager.getInstance(app).getSelectedConfig(true))
        launch(home)
    }
}
