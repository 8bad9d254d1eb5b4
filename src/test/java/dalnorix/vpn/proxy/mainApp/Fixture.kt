package dalnorix.vpn.proxy.mainApp

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.rating.click
import config.ConfigManager
import dalnorix.vpn.proxy.R
import de.blinkt.openvpn.core.OpenVPNService
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

val app: Application get() = RuntimeEnvironment.getApplication()

fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Runs the main looper until the engines' threads have brought about what is waited for. */
fun waitFor(what: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!what() && System.currentTimeMillis() < end) {
        idle()
        Thread.sleep(20)
    }
    assertTrue(what())
}

/** Stores the shipped config, changed by edit, as the splash does, with serverName selected. */
fun loadConfig(serverName: String = "Germany 1", edit: (String) -> String = { it }) {
    val manager = ConfigManager.getInstance(app)
    manager.load(edit(app.resources.openRawResource(R.raw.config).bufferedReader().readText()))
    manager.selectServer(manager.getServers().indexOfFirst { it.name == serverName })
    app.getSharedPreferences("settings", 0).edit().putString("lang", "en").commit()
}

fun startHome(): ActivityController<HomeActivity> = Robolectric.buildActivity(HomeActivity::class.java).setup().also { idle() }

/** Android's part of binding: the app's bind reaches this service. */
fun bindOpenVpn(): OpenVPNService {
    val intent = Intent(app, OpenVPNService::class.java).setAction(OpenVPNService.START_SERVICE)
    val service = Robolectric.buildService(OpenVPNService::class.java, intent).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(intent.component, service.onBind(intent))
    return service
}

/** Connected: the connect button asks, and "Disconnect" stops the connection after the wait. */
fun HomeActivity.disconnect() {
    findViewById<View>(R.id.status).performClick()
    ShadowDialog.getLatestDialog().window!!.decorView.click("Disconnect")
    idle(8)
    waitFor { status == "Tap to connect" }
}

val HomeActivity.status get() = findViewById<TextView>(R.id.status_text).text.toString()

fun HomeActivity.nextStarted() = shadowOf(this).nextStartedActivity
