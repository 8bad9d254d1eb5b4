/*
 * Stand-in for the OpenVPN engine (not served): the service's interface; stopVPN and userPause
 * stop the connection.
 */
package de.blinkt.openvpn.core

import android.os.Binder
import android.os.IBinder

interface IOpenVPNServiceInternal {
    fun stopVPN(replaceConnection: Boolean): Boolean

    fun userPause(shouldBePaused: Boolean)

    abstract class Stub : Binder(), IOpenVPNServiceInternal {
        companion object {
            /**
             * A remote binder gives null here, not an AIDL proxy.
             */
            fun asInterface(binder: IBinder?): IOpenVPNServiceInternal? = binder as? IOpenVPNServiceInternal
        }
    }
}
