/*
 * Stand-in for the OpenVPN engine (not served): the status that it reports, under the caller's
 * names. A state listener hears the last state when it is added, then each new one on the main
 * thread.
 */
package de.blinkt.openvpn.core

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

object r_2 {
    interface e_2 {
        fun D0(detailedState: String?, message: String?, resId: Int, level: r8.b_2?)

        fun M0(uuid: String?)
    }

    interface d_2 {
        fun r(item: h_2?)
    }

    private val stateListeners = CopyOnWriteArrayList<e_2>()
    private val logListeners = CopyOnWriteArrayList<d_2>()
    private var lastState = "NOPROCESS"

    private fun level(state: String) = if (state == "CONNECTED") r8.b_2.LEVEL_CONNECTED else r8.b_2.LEVEL_NOTCONNECTED

    fun b(listener: d_2) = logListeners.addIfAbsent(listener)

    fun c(listener: e_2) {
        if (stateListeners.addIfAbsent(listener)) listener.D0(lastState, "", 0, level(lastState))
    }

    fun C(listener: d_2) = logListeners.remove(listener)

    fun D(listener: e_2) = stateListeners.remove(listener)

    fun update(state: String) {
        lastState = state
        Handler(Looper.getMainLooper()).post {
            for (listener in stateListeners) listener.D0(state, "", 0, level(state))
        }
    }
}
