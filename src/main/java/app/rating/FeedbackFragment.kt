/*
 * Builds the free-text feedback screen entirely in code: a title, a body line, a bordered text box
 * and a Cancel/Send button row stacked in a vertical layout. Send hands the box's text to the
 * listener with a fixed rating of 0, and Cancel calls the listener's onCancel; with no listener
 * both taps do nothing. Sizes go through DensityHelper so dp and sp values scale with the screen.
 * The view is rebuilt in every onCreateView, and viewCache is emptied in onDestroyView.
 */
package app.rating

import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import java.util.LinkedHashMap
import dalnorix.vpn.proxy.R

// FeedbackFragment (extends Fragment)
class FeedbackFragment(private val listener: RateBottomSheet.ResultListener? = null) : Fragment() {
    fun clearViewCache() {
        viewCache.clear()
    }
    val viewCache: MutableMap<Int, View> = LinkedHashMap()
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // The helper reads metrics from requireContext(), which throws if the fragment is not
        // attached.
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


        val title = TextView(context).apply {
            text = context.getString(R.string.describe)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            typeface = Typeface.DEFAULT_BOLD
            // spToPx already returns pixels, so the unit must be COMPLEX_UNIT_PX; passing SP here
            // would scale twice. With scaledDensity 2.0, 8 sp becomes 16 px.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dens.spToPx(8))
            gravity = Gravity.CENTER
            setPadding(dens.dpToPx(5), dens.dpToPx(5), dens.dpToPx(5), dens.dpToPx(5))
        }

        val body = TextView(context).apply {
            text = context.getString(R.string.describe_body)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dens.spToPx(6))
            gravity = Gravity.CENTER
            setPadding(dens.dpToPx(5), dens.dpToPx(5), dens.dpToPx(5), dens.dpToPx(5))
        }


        val editText = EditText(context).apply {
            val margin = dens.dpToPx(5)
            // Fixed height of 100 dp with 5 dp margins on every side, at full parent width.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dens.dpToPx(100)
            ).apply {
                setMargins(margin, margin, margin, margin)
            }
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(requireContext(), R.color.text_color))
            hint = "Enter text here"

            // Corner family 0 is CornerFamily.ROUNDED, so every corner gets a 10 px rounded
            // radius; the fill is blue_btn and a 4 px stroke is added below.
            val shapeAppearanceModel =
                ShapeAppearanceModel().toBuilder().setAllCorners(0, 10F).build()

            val shapeDrawable = MaterialShapeDrawable(shapeAppearanceModel).apply {
                setFillColor(
                    ContextCompat.getColorStateList(requireContext(), R.color.blue_btn)
                )
            }
            this.setHintTextColor(ContextCompat.getColor(requireContext(), R.color.text_color))
            shapeDrawable.setStroke(4F, ContextCompat.getColor(requireContext(), R.color.text_color))


            background = shapeDrawable
        }



        val buttonsLayout = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.CENTER
        }

        // Both buttons have width 0, so weights 1 and 2 give Cancel one third and Send two thirds
        // of the row.
        val cancel = createButton(1f)
        cancel.text = cancel.context.getString(R.string.cancel)
        val send = createButton(2f)
       send.text = send.context.getString(R.string.send_feedback)
        // The text is read at tap time, so the listener gets whatever is in the box when Send is
        // pressed.
        send.setOnClickListener {
            onSendClick(editText, it)
        }
        cancel.setOnClickListener {
            onCancelClick(it)
        }

        buttonsLayout.apply {
            addView(cancel)
            addView(send)
        }

        root.apply {
            addView(title)
            addView(body)
            addView(editText)
            addView(buttonsLayout)
        }

        return root
    }

    /**
     * Builds a row button: width 0 with the given weight, 5 dp padding, white bold 15 sp text on
     * round_btn. The LayoutParams passed to setLayoutParams replace the earlier ones, so the final
     * margins are 5 dp on all four sides, 10 px at density 2.0.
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
     * Always reports rating 0 with the current text; an empty string is passed on unchanged for
     * the listener to handle.
     */
    private fun onSendClick(editText: EditText, it: View) {
        listener?.onResult(0, editText.text.toString())
    }

    private fun onCancelClick(it: View){
        listener?.onCancel()
    }

    /**
     * Empties viewCache after the base class tears down the view, so no View references carry into
     * the next onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
