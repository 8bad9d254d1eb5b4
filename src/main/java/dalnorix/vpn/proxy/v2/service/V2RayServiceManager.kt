package dalnorix.vpn.proxy.v2.service

import android.content.Context
import android.content.Intent

object V2RayServiceManager {

    /** Starts the V2Ray service, which runs the selected server. */
    fun startV2Ray(context: Context) {
        context.startService(Intent(context, V2RayVpnService::class.java))
    }
}
