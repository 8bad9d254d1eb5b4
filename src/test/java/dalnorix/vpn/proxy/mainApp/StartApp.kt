/*
 * Starts the app the way the launcher does, then reports the home screen it opens. It prints every
 * shown, non-empty text and the texts of any dialog still showing, and saves a PNG of the window.
 * NATIVE graphics mode is what makes drawing produce real pixels.
 */
package dalnorix.vpn.proxy.mainApp

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.rating.tree
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The README's start: the launcher activity as Android starts it, then the main screen it opens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("dalnorix.vpn.proxy", SplashActivity::class.java.name)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // Robolectric only records the activity that the splash screen starts, so home is built
        // from that intent.
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val screen = home.window.decorView
        println("Screen: ${home.javaClass.simpleName}")
        screen.tree().filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }.forEach { println("  ${it.text}") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("Dialog:")
            dialog.window!!.decorView.tree().filterIsInstance<TextView>().forEach { println("  ${it.text}") }
        }
        // createBitmap throws if the decor view was never laid out to a non-zero size.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, so the target folder must exist; PNG
        // ignores the quality value of 100.
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/home.png")
    }
}
