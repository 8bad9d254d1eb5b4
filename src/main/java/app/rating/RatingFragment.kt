/*
 * Builds the star rating screen in code: app icon, title, description, a five-star bar and a
 * Cancel/Confirm button row in a vertical layout. The bar's change listener writes the chosen
 * whole-star count into a local variable that the Confirm click captures, and Confirm passes that
 * count to the listener with null text. Cancel calls onCancel, and with no listener both taps do
 * nothing. viewCache is emptied in onDestroyView.
 */
package app.rating

import android.graphics.Typeface
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import java.util.LinkedHashMap
import dalnorix.vpn.proxy.R

// RatingFragment to handle star rating logic
class RatingFragment(private val listener: RateBottomSheet.ResultListener? = null) : Fragment() {
    fun clearViewCache() {
        viewCache.clear()
    }
    val viewCache: MutableMap<Int, View> = LinkedHashMap()
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val dens = DensityHelper(requireContext())
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.blue_bg))
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setPadding(dens.dpToPx(16), dens.dpToPx(16), dens.dpToPx(16), dens.dpToPx(16))
            gravity = Gravity.CENTER
        }
        // Fixed 70 by 70 dp, which is 210 px a side at density 3.0.
        val icon = ImageView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                dens.dpToPx(70), dens.dpToPx(70)
            )
            setImageResource(R.drawable.icon_forground)
        }

        val title = TextView(context).apply {
            text = context.getString(R.string.rate_title)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            typeface = Typeface.DEFAULT_BOLD
            // spToPx already yields pixels, so the unit is COMPLEX_UNIT_PX; at scaledDensity 2.0
            // this 8 sp title is 16 px and the 6 sp text below is 12 px.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dens.spToPx(8))
            gravity = Gravity.CENTER
            setPadding(dens.dpToPx(5), dens.dpToPx(5), dens.dpToPx(5), dens.dpToPx(5))
        }

        val text = TextView(context).apply {
            text = context.getString(R.string.rate_desc)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dens.spToPx(6))
            gravity = Gravity.CENTER
            setPadding(dens.dpToPx(5), dens.dpToPx(5), dens.dpToPx(5), dens.dpToPx(5))
        }

        val stars = RatingBar(context)
        // Last whole-star value seen by the change listener; starts at 0 and is read by the
        // Confirm click.
        var rateCount = 0
        stars.apply {
            numStars = 5
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // A step size of 1 snaps the bar to whole stars, so rating.toInt() below drops no
            // fraction.
            stepSize = 1f
            // Tint the star layers
            val ldr = progressDrawable as LayerDrawable
            DrawableCompat.setTint(
                ldr.getDrawable(0), ContextCompat.getColor(requireContext(), R.color.clicked_btn)
            )
            DrawableCompat.setTint(
                ldr.getDrawable(1), ContextCompat.getColor(requireContext(), R.color.blue)
            )
            DrawableCompat.setTint(
                ldr.getDrawable(2), ContextCompat.getColor(requireContext(), R.color.blue)
            )

// Set up rating change listener
            this.rating = 1f
            // The initial rating of 1 is set before this listener is attached, so it never reaches
            // rateCount; if the bar is never moved, Confirm sends 0.
            setOnRatingBarChangeListener { _, rating, _ ->
                rateCount = rating.toInt()
            }
        }

        val buttonsLayout = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.CENTER
        }

        val cancel = createButton(1f)
        cancel.text = cancel.context.getString(R.string.cancel_rate)

        val confirm = createButton(2f)
        confirm.text = confirm.context.getString(R.string.confirm_rate)
        confirm.setOnClickListener {
            // The lambda captures the variable itself, so the value used is the one current at tap
            // time.
            onConfirmClick(rateCount, it)
        }
        cancel.setOnClickListener {
            onCancelClick(it)
        }

        buttonsLayout.apply {
            addView(cancel)
            addView(confirm)
        }

        root.apply {
            addView(icon)
            addView(title)
            addView(text)
            addView(stars)
            addView(buttonsLayout)
        }

        return root
    }

    /**
     * Returns a row button of width 0 with the given weight, 5 dp padding and white bold 15 sp
     * text on round_btn. setLayoutParams replaces the first LayoutParams, leaving 5 dp margins on
     * every side.
     */
    private fun createButton(
        weight: Float,
    ): Button {
                val dens = DensityHelper(requireContext())
        return Button(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                this.weight = weight
                setMargins(0, dens.dpToPx(5), 0, dens.dpToPx(5))
            }
            val padn = dens.dpToPx(5)
            setPadding(padn, padn, padn, padn)
            val margin = padn
            val lp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.weight = weight
            lp.setMargins(margin, margin, margin, margin)
            setLayoutParams(lp)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTypeface(null, Typeface.BOLD)
            setBackgroundResource(R.drawable.round_btn)
        }
    }
    /**
     * Sends the star count, 0 to 5, with null text; RateBottomSheet uses it to choose the feedback
     * screen or the store page.
     */
    private fun onConfirmClick(rateCount: Int, it: View) {
        listener?.onResult(rateCount, null)

    }

    private fun onCancelClick(it: View){
        listener?.onCancel()
    }


    /**
     * Clears viewCache after the base teardown so no View references outlive the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
