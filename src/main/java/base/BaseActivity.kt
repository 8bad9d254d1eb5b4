package base

import android.content.Context
import android.content.res.Configuration
import androidx.fragment.app.FragmentActivity
import java.util.Locale

/**
 * Applies the stored language to the activity's resources.
 */
open class BaseActivity : FragmentActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        applyOverrideConfiguration(Configuration().apply { setLocale(Locale(getLanguage(newBase))) })
    }

    private fun prefs(context: Context) = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun getLanguage(context: Context): String =
        prefs(context).getString("lang", null) ?: Locale.getDefault().language

    fun setLanguage(context: Context, lang: String) = prefs(context).edit().putString("lang", lang).apply()

    fun isLanguageSet(context: Context) = prefs(context).contains("lang")
}
