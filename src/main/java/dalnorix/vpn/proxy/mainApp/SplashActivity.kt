package dalnorix.vpn.proxy.mainApp

import android.content.Intent
import android.os.Bundle
import base.BaseActivity
import config.ConfigManager
import dalnorix.vpn.proxy.R

/**
 * The launcher: loads the config shipped with the app and opens the main screen.
 */
class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val json = resources.openRawResource(R.raw.config).bufferedReader().use { it.readText() }
        ConfigManager.getInstance(this).load(json)
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }
}
