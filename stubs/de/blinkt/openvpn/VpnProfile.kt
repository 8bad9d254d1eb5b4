/*
 * Stand-in for the OpenVPN engine (not served): a VPN profile, with the remote that the config
 * parser read.
 */
package de.blinkt.openvpn

import java.util.UUID

class VpnProfile {
    var mAllowedAppsVpnAreDisallowed = false
    var mName = ""
    var host = ""
    var port = 1194
    private val mUuid = UUID.randomUUID()

    fun getUUID(): UUID = mUuid
}
