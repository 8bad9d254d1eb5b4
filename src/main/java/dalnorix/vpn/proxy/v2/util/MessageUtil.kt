package dalnorix.vpn.proxy.v2.util

import android.content.Context
import android.content.Intent
import java.io.Serializable

/**
 * Messages between the screen and the V2Ray service, as broadcasts to this app only: "key" is the
 * message code and "content" its value.
 */
object MessageUtil {
    const val ACTION_SERVICE = "dalnorix.vpn.proxy.v2.action.service"
    const val ACTION_ACTIVITY = "dalnorix.vpn.proxy.v2.action.activity"

    const val MSG_REGISTER_CLIENT = 1
    const val MSG_STATE_STOP = 4
    const val MSG_MEASURE_DELAY = 6
    const val MSG_STATE_RUNNING = 11
    const val MSG_STATE_NOT_RUNNING = 12
    const val MSG_STATE_START_SUCCESS = 31
    const val MSG_STATE_START_FAILURE = 32
    const val MSG_STATE_STOP_SUCCESS = 41
    const val MSG_MEASURE_DELAY_SUCCESS = 61

    fun sendMsg2Service(context: Context, what: Int, content: Serializable) = send(context, ACTION_SERVICE, what, content)

    fun sendMsg2UI(context: Context, what: Int, content: Serializable) = send(context, ACTION_ACTIVITY, what, content)

    private fun send(context: Context, action: String, what: Int, content: Serializable) =
        context.sendBroadcast(
            Intent(action).setPackage(context.packageName).putExtra("key", what).putExtra("content", content)
        )
}
