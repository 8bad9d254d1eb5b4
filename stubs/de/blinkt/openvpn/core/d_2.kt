/*
 * Stand-in for the OpenVPN engine (not served): the service's interface, under the caller's names;
 * p5 and h0 stop the connection.
 */
package de.blinkt.openvpn.core

import android.os.Binder
import android.os.IBinder

interface d_2 {
    fun p5(replaceConnection: Boolean): Boolean

    fun h0(pause: Boolean)

    abstract class a_2 : Binder(), d_2 {
        companion object {
            fun H(binder: IBinder?): d_2? = binder as? d_2
        }
    }
}
