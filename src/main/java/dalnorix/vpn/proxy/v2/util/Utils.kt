package dalnorix.vpn.proxy.v2.util

import android.content.Context
import android.util.Base64

object Utils {

    /** Decodes base64, standard or URL-safe, padded or not; "" when the text isn't base64. */
    fun decode(text: String): String {
        for (flags in intArrayOf(Base64.NO_WRAP, Base64.NO_WRAP or Base64.URL_SAFE)) {
            try {
                return String(Base64.decode(text.trim(), flags))
            } catch (_: IllegalArgumentException) {
            }
        }
        return ""
    }

    fun stopVService(context: Context) = MessageUtil.sendMsg2Service(context, MessageUtil.MSG_STATE_STOP, "")
}
