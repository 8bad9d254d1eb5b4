package dalnorix.vpn.proxy.mainApp

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import dalnorix.vpn.proxy.v2.util.Utils
import de.blinkt.openvpn.core.OpenVPNService

/**
 * The auto-disconnect: fires dcAfter minutes after a connection and stops it.
 */
class Alarm : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Utils.stopVService(context)
        context.startService(Intent(context, OpenVPNService::class.java).setAction(OpenVPNService.DISCONNECT))
    }

    private fun pendingIntent(context: Context) = PendingIntent.getBroadcast(
        context, 0, Intent(context, Alarm::class.java), PendingIntent.FLAG_IMMUTABLE
    )

    private fun alarmManager(context: Context) = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    fun setAlarm(context: Context, minutes: Int) = alarmManager(context).set(
        AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + minutes * 60_000L, pendingIntent(context)
    )

    fun cancelAlarm(context: Context) = alarmManager(context).cancel(pendingIntent(context))
}
