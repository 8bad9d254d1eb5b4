/*
 * Stand-in for the OpenVPN engine's service (not served; a VPN engine): it carries no traffic. It
 * opens a TCP connection to the profile's remote and reports "CONNECTED"; stopping closes it and
 * reports "NOPROCESS".
 */
package de.blinkt.openvpn.core

import android.content.Intent
import android.net.VpnService
import android.os.IBinder
import de.blinkt.openvpn.LaunchVPN
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

class OpenVPNService : VpnService() {

    @Volatile
    private var socket: Socket? = null

    private val binder = object : IOpenVPNServiceInternal.Stub() {
        override fun stopVPN(replaceConnection: Boolean): Boolean {
            stopVpn()
            return true
        }

        override fun userPause(shouldBePaused: Boolean) = stopVpn()
    }

    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == START_SERVICE) binder else super.onBind(intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == DISCONNECT) stopVpn()
        val profile = ProfileManager.get(this, intent?.getStringExtra(LaunchVPN.EXTRA_KEY)) ?: return START_NOT_STICKY
        U = false
        thread {
            try {
                // Just a TCP connect with a 5 s timeout, and a failure reports no state, whereas
                // the engine reports its failing states.
                val connection = Socket().apply { connect(InetSocketAddress(profile.host, profile.port), 5000) }
                socket = connection
                // A stop asked for while connecting wins.
                if (U) stopVpn() else VpnStatus.update("CONNECTED")
            } catch (_: Exception) {
            }
        }
        return START_NOT_STICKY
    }

    private fun stopVpn() {
        val connection = socket ?: return
        socket = null
        connection.close()
        VpnStatus.update("NOPROCESS")
    }

    companion object {
        const val START_SERVICE = "de.blinkt.openvpn.START_SERVICE"
        const val DISCONNECT = "de.blinkt.openvpn.DISCONNECT"

        /** Set when the app asks the engine to stop. */
        @JvmField
        var U = false
    }
}
