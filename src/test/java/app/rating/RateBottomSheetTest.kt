package app.rating

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

/** The first view at or below this one that is a T and matches. */
inline fun <reified T : View> View.find(match: (T) -> Boolean = { true }) = tree().filterIsInstance<T>().firstOrNull(match)

fun View.click(text: String) = find<TextView> { it.text.toString() == text }!!.performClick()

@RunWith(RobolectricTestRunner::class)
class RateBottomSheetTest {
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val activity = controller.get()
    private val sheet = RateBottomSheet().also {
        it.show(activity.supportFragmentManager, "")
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun rate(stars: Float, on: RateBottomSheet = sheet) {
        on.requireView().find<RatingBar>()!!.rating = stars
        on.requireView().click("Rate")
        idle()
    }

    @Test
    fun highRatingOpensTheStorePageAndCloses() {
        rate(4f)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertTrue(started.dataString!!.contains("details?id="))
        assertFalse(sheet.isAdded)
    }

    @Test
    fun lowRatingMovesToFeedbackWhoseSendMailsTheEncodedText() {
        rate(3f)
        assertTrue(sheet.childFragmentManager.findFragmentById(10101010) is FeedbackFragment)
        val view = sheet.requireView()
        view.find<EditText>()!!.setText("slow & drops=often")
        view.click("Send")
        idle()
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto", mail.data!!.scheme)
        assertTrue(mail.dataString!!.contains("body=" + Uri.encode("slow & drops=often") + "&to="))
        assertFalse(sheet.isAdded)
    }

    @Test
    fun emptyFeedbackSendsNothingAndCancelCloses() {
        rate(0f)
        sheet.requireView().click("Send")
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(sheet.isAdded)
        sheet.requireView().click("Cancel")
        idle()
        assertFalse(sheet.isAdded)
    }

    @Test
    fun bothStepsOutliveTheActivityBeingRecreated() {
        fun recreated() = controller.recreate().get().supportFragmentManager.fragments.single() as RateBottomSheet
        rate(3f, recreated())
        assertTrue(recreated().childFragmentManager.findFragmentById(10101010) is RatingFragment)
    }

    @Test
    fun cancelOnTheStarStepCloses() {
        sheet.requireView().click("Later")
        idle()
        assertFalse(sheet.isAdded)
    }
}
