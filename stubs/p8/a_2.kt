/*
 * Stand-in for the OpenVPN engine (not served): a VPN profile, under the caller's names; i is its
 * UUID text.
 */
package p8

import java.util.UUID

class a_2 {
    var g0 = false
    var i: String = UUID.randomUUID().toString()
    var host = ""
    var port = 1194

    fun t(): UUID = UUID.fromString(i)
}
