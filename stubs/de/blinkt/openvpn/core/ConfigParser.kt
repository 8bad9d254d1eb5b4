/*
 * Stand-in for the OpenVPN engine (not served): the config parser. It reads the first
 * "remote host [port]" line; comments and other options are passed over.
 */
package de.blinkt.openvpn.core

import de.blinkt.openvpn.VpnProfile
import java.io.Reader

class ConfigParser {
    private var host: String? = null
    private var port = 1194

    /**
     * Never throws, whereas the engine's parser raises ConfigParseError on a config it can't read.
     */
    fun parseConfig(reader: Reader) {
        reader.forEachLine { line ->
            val words = line.substringBefore('#').substringBefore(';').trim().split(Regex("\\s+"))
            if (words[0] == "remote" && words.size > 1 && host == null) {
                host = words[1]
                port = words.getOrNull(2)?.toIntOrNull() ?: port
            }
        }
    }

    fun convertProfile() = VpnProfile().also { profile ->
        host?.let { profile.host = it }
        profile.port = port
    }
}
