package dalnorix.vpn.proxy.mainApp

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import base.BaseActivity
import config.ConfigManager
import dalnorix.vpn.proxy.R

/**
 * Shown after a connection: the connected server.
 */
class ResultActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            text = getString(R.string.connected, ConfigManager.getInstance(this@ResultActivity).getSelectedConfig(true))
            gravity = Gravity.CENTER
            textSize = 20f
            setTextColor(getColor(R.color.white))
            setBackgroundColor(getColor(R.color.blue_bg))
        })
    }
}
