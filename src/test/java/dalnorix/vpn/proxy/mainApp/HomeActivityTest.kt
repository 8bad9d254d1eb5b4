package dalnorix.vpn.proxy.mainApp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.rating.RateBottomSheet
import app.rating.click
import app.rating.find
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.navigation.NavigationView
import config.ConfigManager
import dalnorix.vpn.proxy.R
import dalnorix.vpn.proxy.v2.util.MmkvManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun dialogClick(text: String) = ShadowDialog.getLatestDialog().window!!.decorView.click(text)

    private fun HomeActivity.nextTarget() = window.decorView.find<Button> { it.id == R.id.nextTarget }

    @Test
    fun launcherOpensTheMainScreenDisconnectedAndGoesBackWithoutCategories() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val controller = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        val home = controller.get()
        assertTrue(splash.isFinishing)
        assertEquals("Germany 1", home.text(R.id.countryName))
        assertEquals("Tap to connect", home.status)

        ConfigManager.getInstance(app).getParsedServerConfig()!!.categories!!.clear()
        controller.pause().resume()
        assertEquals(SplashActivity::class.java.name, home.nextStarted().component!!.className)
    }

    @Test
    fun aServerPickedOnTheServersScreenIsShownAndPrepared() {
        loadConfig()
        val home = startHome().get()
        val card = home.findViewById<View>(R.id.serversBtn)
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        val request = shadowOf(home).nextStartedActivityForResult
        val servers = Robolectric.buildActivity(ServersActivity::class.java, request.intent).setup().get()
        servers.window.decorView.click("Netherlands 2")
        assertEquals(Activity.RESULT_OK, shadowOf(servers).resultCode)

        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals("Netherlands 2", home.text(R.id.countryName))
        assertEquals(listOf("Netherlands 2"), MmkvManager.decodeServerList().map { MmkvManager.decodeServerConfig(it)!!.remarks })
    }

    @Test
    fun drawerItemsAndShareButton() {
        loadConfig()
        val home = startHome().get()
        home.findViewById<View>(R.id.menuBtn).performClick()
        val drawer = home.findViewById<DrawerLayout>(R.id.drawerLayout)
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            drawer.computeScroll() // the host draws nothing, and drawing is what moves a drawer
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        val menu = home.findViewById<NavigationView>(R.id.nav_view).menu
        fun select(id: Int) = menu.performIdentifierAction(id, 0).also { idle() }
        fun chosen() = home.nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

        select(R.id.telegram_channel)
        assertEquals("9EEADi^^E]>6^?:?6GA?2AA", home.nextStarted().dataString)
        select(R.id.support)
        assertEquals("mailto", chosen().data!!.scheme)
        val shareText = "Try Dalnorix VPN: https://play.google.com/store/apps/details?id=com.example.app"
        select(R.id.share)
        assertEquals(shareText, chosen().getStringExtra(Intent.EXTRA_TEXT))
        home.findViewById<View>(R.id.shareBtn).performClick()
        assertEquals(shareText, chosen().getStringExtra(Intent.EXTRA_TEXT))
        select(R.id.rate)
        assertTrue(home.supportFragmentManager.fragments.any { it is RateBottomSheet })
        select(R.id.help)
        assertTrue(home.nextTarget() != null)

        select(R.id.language)
        dialogClick("فارسی")
        assertEquals(SplashActivity::class.java.name, home.nextStarted().component!!.className)
        assertTrue(home.isFinishing)
        assertEquals("fa", home.getLanguage(home))
    }

    @Test
    fun firstRunAsksTheLanguageThenSpotsThreeTargets() {
        loadConfig()
        app.getSharedPreferences("settings", 0).edit().clear().commit()
        val home = startHome().get()
        dialogClick("English")
        idle(1)
        repeat(2) {
            home.nextTarget()!!.performClick()
            assertTrue(home.nextTarget() != null)
        }
        home.nextTarget()!!.performClick()
        assertNull(home.nextTarget())
    }

    @Test
    fun personalAdFollowsTheConfigAndLanguage() {
        loadConfig()
        app.getSharedPreferences("settings", 0).edit().putString("lang", "fa").commit()
        val home = startHome().get()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.personal_ad).visibility)
        assertEquals("حریم خصوصی", home.text(R.id.pAdTitle))
        home.findViewById<View>(R.id.pAdButton).performClick()
        assertEquals("https://example.org/", home.nextStarted().dataString)

        loadConfig { it.replace("\"lastVersion\": 305", "\"lastVersion\": 304") }
        assertEquals(View.GONE, startHome().get().findViewById<View>(R.id.personal_ad).visibility)
    }

    @Test
    fun nativeAdAndRatingSheetShownAtStartWhenTheConfigSaysSo() {
        loadConfig { it.replace("\"showRate\": false", "\"showRate\": true") }
        val home = startHome().get()
        assertTrue(home.findViewById<FrameLayout>(R.id.bigNativeFrame).getChildAt(0) is NativeAdView)
        assertTrue(home.supportFragmentManager.fragments.any { it is RateBottomSheet })
    }

    @Test
    fun backWhileTryingAsksToWaitOrExit() {
        loadConfig("Germany 2")
        bindOpenVpn()
        val home = startHome().get()
        home.findViewById<View>(R.id.status).performClick()
        home.onBackPressed()
        dialogClick("Wait")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(home.isFinishing)

        home.onBackPressed()
        dialogClick("Exit")
        assertTrue(home.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
