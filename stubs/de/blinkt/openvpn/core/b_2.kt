/*
 * Stand-in for the OpenVPN engine (not served): the config parser, under the caller's names. It
 * reads the first "remote host [port]" line; comments and other options are passed over.
 */
package de.blinkt.openvpn.core

import java.io.Reader

class b_2 {
    private var host: String? = null
    private var port = 1194

    fun k(reader: Reader) {
        reader.forEachLine { line ->
            val words = line.substringBefore('#').substringBefore(';').trim().split(Regex("\\s+"))
            if (words[0] == "remote" && words.size > 1 && host == null) {
                host = words[1]
                port = words.getOrNull(2)?.toIntOrNull() ?: port
            }
        }
    }

    fun d() = p8.a_2().also { profile ->
        host?.let { profile.host = it }
        profile.port = port
    }
}
