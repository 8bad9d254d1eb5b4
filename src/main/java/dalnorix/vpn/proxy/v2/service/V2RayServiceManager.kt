package dalnorix.vpn.proxy.v2.service

import android.content.Context
import android.content.Intent
import com.tencent.mmkv.MMKV
import dalnorix.vpn.proxy.v2.util.MmkvManager

object V2RayServiceManager {

    /** Starts the V2Ray service for the selected server; nothing without one. */
    fun startV2Ray(context: Context) {
        if (MMKV.defaultMMKV().decodeString(MmkvManager.KEY_SELECTED_SERVER).isNullOrEmpty()) return
        context.startService(Intent(context, V2RayVpnService::class.java))
    }
}
