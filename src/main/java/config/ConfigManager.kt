package config

import android.content.Context
import com.google.gson.Gson

/**
 * The app's config: server categories, share text, personal ad, ad and tutorial settings. The
 * splash stores the config text with load(); reload() parses the stored text again.
 */
class ConfigManager private constructor(private val context: Context) {

    class Config(
        val categories: MutableList<Category>?,
        val version: VersionConfig?,
        val ad: AdConfig?,
        val tutorialMode: Int,
        val showRate: Boolean
    )

    class Category(val name: String, val servers: List<Server>)

    /** type 1 is V2Ray, 2 is OpenVPN; config is the server's config text. */
    class Server(val name: String, val img: String?, val type: Int, val config: String)

    class VersionConfig(val shareText: String?, val personalAd: PersonalAd?)

    class PersonalAd(
        val switch: Boolean, val url: String?, val lastVersion: Int?, val image: String?,
        val title: String?, val titleFa: String?, val desc: String?, val descFa: String?,
        val button: String?, val buttonFa: String?
    )

    /** dcAfter: minutes until a connection is stopped. */
    class AdConfig(val dcAfter: Int?)

    private val prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE)
    private var config: Config? = null

    fun load(json: String) {
        prefs.edit().putString("json", json).apply()
        reload()
    }

    fun reload() {
        config = prefs.getString("json", null)?.let { Gson().fromJson(it, Config::class.java) }
    }

    fun getParsedServerConfig() = config

    fun getVersionConfig() = config?.version

    fun getAdConfig() = config?.ad

    fun getTutorialMode() = config?.tutorialMode ?: 0

    fun shouldShowRate() = config?.showRate == true

    /** Every server of every category, in order; the selected server is an index into it. */
    fun getServers() = config?.categories.orEmpty().flatMap { it.servers }

    fun getSelectedServer() = getServers().getOrNull(prefs.getInt("server", 0))

    fun selectServer(index: Int) = prefs.edit().putInt("server", index).apply()

    fun getSelectedConfig(name: Boolean = false) =
        getSelectedServer()?.let { if (name) it.name else it.config } ?: ""

    fun getVpnType() = getSelectedServer()?.type

    fun changeServer(callback: () -> Unit) {
        val count = getServers().size
        if (count > 0) selectServer((prefs.getInt("server", 0) + 1) % count)
        callback()
    }

    fun setConnected(connected: Boolean) = prefs.edit().putBoolean("connected", connected).apply()

    companion object {
        private var instance: ConfigManager? = null

        fun getInstance(context: Context): ConfigManager =
            instance?.takeIf { it.context === context.applicationContext }
                ?: ConfigManager(context.applicationContext).also { instance = it }
    }
}
