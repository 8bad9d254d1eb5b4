/*
 * Hosts a two-step rating flow in a non-cancelable bottom sheet whose root layout is also the
 * child-fragment container. onViewCreated places a RatingFragment there; a rating of 0 to 3 swaps
 * in a FeedbackFragment with a fade, while 4 or more opens a store page and closes the sheet.
 * Feedback text goes out through a mail chooser. Every exit ends in dismiss() except Send with
 * empty text, which leaves the sheet open.
 */
package app.rating

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.LinkedHashMap
import dalnorix.vpn.proxy.R
import config.StringDecoder

class RateBottomSheet : BottomSheetDialogFragment() {
    /**
     * Callback contract shared by both child fragments: onResult carries a star count or feedback
     * text, onCancel a Cancel tap.
     */
    interface ResultListener {
        fun onResult(rating: Int, text: String?)
        fun onCancel()
    }

    fun clearViewCache() {
        viewCache.clear()
    }
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Create and show RatingFragment
        val ratingFragment = RatingFragment(object : ResultListener {
            override fun onResult(rating: Int, text: String?) {
                Log.i("mteststar", "stars $rating")
                // 0..<4 covers 0, 1, 2 and 3, so 3 stars leads to the feedback screen and 4 or 5
                // stars to the store page.
                if (rating in 0..< 4) {
                    // Transition to FeedbackFragment
                    val feedbackFragment = FeedbackFragment(object : ResultListener {
                        override fun onResult(rating: Int, text: String?) {
                            // Null or empty text returns before dismiss(), so the sheet stays on
                            // the feedback screen.
                            if (text.isNullOrEmpty()) return
                            val emailIntent = Intent(Intent.ACTION_VIEW).apply {
                                // Uri.encode keeps spaces, ampersands and similar characters in
                                // the text from breaking the mailto query.
                                data = Uri.parse("mailto:?subject=REVIEW&body=${Uri.encode(text)}&to=${StringDecoder.decode("t2DJv2>6Ds6Gr@o8>2:=]4@>")}")
                            }
                            try {
                                // If no app can handle the chooser, the exception is swallowed and
                                // dismiss() below still runs.
                                startActivity(Intent.createChooser(emailIntent, "Send mail..."))
                            } catch (ignored: ActivityNotFoundException) {
                            }
                            dismiss()
                        }

                        override fun onCancel() {
                            dismiss()
                        }
                    })

                    // Transition to FeedbackFragment
                    val transaction = childFragmentManager.beginTransaction()
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    // replace() on the same container id removes the RatingFragment, leaving only
                    // the feedback screen.
                    transaction.replace(10101010, feedbackFragment).commit()
                } else {
                    try {
                        val url = "https://play.google.com/store/apps/details?id=com.example.app"
                        // Any failure to open the page is ignored so that dismiss() still runs.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (ignored: Exception) {
                    }
                    dismiss()
                }
            }

            override fun onCancel() {
                dismiss()
            }
        })

        // Put RatingFragment into the container
        val transaction = childFragmentManager.beginTransaction()
        // The id must match root.id set in onCreateView; commit() is asynchronous, so the fragment
        // attaches after this method returns.
        transaction.replace(10101010, ratingFragment).commit()
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // With isCancelable false, back presses and outside taps cannot close the sheet; only the
        // listeners' dismiss() calls do.
        isCancelable = false
        val root = LinearLayout(context)
        root.id = 10101010 // Container for fragments

        context?.let {
            root.setBackgroundColor(it.getColor(R.color.blue_bg))
        }

        // Always show the soft keyboard
        this.dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
