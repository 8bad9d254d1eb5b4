/*
 * Stand-in for the OpenVPN engine (not served; a VPN engine): the activity that starts the
 * profile named by its extra.
 */
package de.blinkt.openvpn

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager

class LaunchVPN : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uuid = intent.getStringExtra(EXTRA_KEY)
        if (ProfileManager.get(this, uuid) != null) {
            // Asks for no VPN permission first, unlike the engine's LaunchVPN.
            startService(Intent(this, OpenVPNService::class.java).putExtra(EXTRA_KEY, uuid))
        }
        finish()
    }

    companion object {
        const val EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID"
    }
}
