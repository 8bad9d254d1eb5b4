package dalnorix.vpn.proxy.v2.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import androidx.core.content.ContextCompat
import com.tencent.mmkv.MMKV
import dalnorix.vpn.proxy.v2.util.MessageUtil
import dalnorix.vpn.proxy.v2.util.MmkvManager
import java.io.Serializable
import kotlin.concurrent.thread
import libv2ray.V2RayPoint

/**
 * Runs the V2Ray core for the selected server and answers the screen's messages.
 */
class V2RayVpnService : VpnService() {

    @Volatile
    private var point: V2RayPoint? = null

    private val messageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                MessageUtil.MSG_REGISTER_CLIENT -> reply(
                    if (point?.isRunning == true) MessageUtil.MSG_STATE_RUNNING else MessageUtil.MSG_STATE_NOT_RUNNING
                )

                MessageUtil.MSG_STATE_STOP -> stopV2Ray()

                MessageUtil.MSG_MEASURE_DELAY -> thread {
                    reply(MessageUtil.MSG_MEASURE_DELAY_SUCCESS, point?.measureDelay() ?: 0)
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        ContextCompat.registerReceiver(
            this, messageReceiver, IntentFilter(MessageUtil.ACTION_SERVICE), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        point?.stopLoop()
        val guid = MMKV.defaultMMKV().decodeString(MmkvManager.KEY_SELECTED_SERVER).orEmpty()
        val server = MmkvManager.decodeServerConfig(guid)?.proxyServer()
        thread {
            val started = server != null && V2RayPoint(server.address, server.port).run {
                point = this
                runLoop()
            }
            reply(if (started) MessageUtil.MSG_STATE_START_SUCCESS else MessageUtil.MSG_STATE_START_FAILURE)
        }
        return START_STICKY
    }

    private fun stopV2Ray() {
        point?.stopLoop()
        point = null
        reply(MessageUtil.MSG_STATE_STOP_SUCCESS)
        stopSelf()
    }

    override fun onDestroy() {
        unregisterReceiver(messageReceiver)
        super.onDestroy()
    }

    private fun reply(what: Int, content: Serializable = "") = MessageUtil.sendMsg2UI(this, what, content)
}
