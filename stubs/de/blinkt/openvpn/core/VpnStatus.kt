/*
 * Stand-in for the OpenVPN engine (not served): the status that it reports. A state listener
 * hears the last state when it is added, then each new one on the main thread.
 */
package de.blinkt.openvpn.core

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

object VpnStatus {
    interface StateListener {
        fun updateState(state: String?, logMessage: String?, localizedResId: Int, level: ConnectionStatus?)

        fun setConnectedVPN(uuid: String?)
    }

    interface LogListener {
        fun newLog(logItem: LogItem?)
    }

    private val stateListeners = CopyOnWriteArrayList<StateListener>()
    private val logListeners = CopyOnWriteArrayList<LogListener>()
    private var lastState = "NOPROCESS"

    private fun level(state: String) =
        if (state == "CONNECTED") ConnectionStatus.LEVEL_CONNECTED else ConnectionStatus.LEVEL_NOTCONNECTED

    /**
     * Log listeners are kept but never called, and nothing calls setConnectedVPN; the engine
     * reports each log line and the connected profile.
     */
    fun addLogListener(listener: LogListener) = logListeners.addIfAbsent(listener)

    fun addStateListener(listener: StateListener) {
        if (stateListeners.addIfAbsent(listener)) listener.updateState(lastState, "", 0, level(lastState))
    }

    fun removeLogListener(listener: LogListener) = logListeners.remove(listener)

    fun removeStateListener(listener: StateListener) = stateListeners.remove(listener)

    fun update(state: String) {
        lastState = state
        Handler(Looper.getMainLooper()).post {
            for (listener in stateListeners) listener.updateState(state, "", 0, level(state))
        }
    }
}
