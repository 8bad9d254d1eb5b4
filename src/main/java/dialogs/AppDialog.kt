package dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.rating.DensityHelper
import dalnorix.vpn.proxy.R

/**
 * A dialog with a message for its type and the buttons added to it. The language type also lists
 * the languages; a pick closes it and reports the language code and name.
 */
class AppDialog(
    context: Context,
    type: Type,
    message: String? = null,
    private val listener: OnSelectListener? = null
) : Dialog(context) {

    enum class Type { Lang, NotConnected, DC }

    interface OnSelectListener {
        fun onSelected(k: String, v: String)
    }

    private val dens = DensityHelper(context)
    private val buttons = LinearLayout(context)

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(context.getColor(R.color.blue_bg))
            setPadding(dens.dpToPx(16), dens.dpToPx(16), dens.dpToPx(16), dens.dpToPx(16))
        }
        root.addView(TextView(context).apply {
            text = message ?: context.getString(
                when (type) {
                    Type.Lang -> R.string.lang_title
                    Type.NotConnected -> R.string.not_connected
                    Type.DC -> R.string.dc_title
                }
            )
            setTextColor(context.getColor(R.color.white))
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dens.dpToPx(10))
        })
        if (type == Type.Lang) {
            for ((k, v) in listOf("en" to "English", "fa" to "فارسی")) {
                root.addView(createButton(v) {
                    dismiss()
                    listener?.onSelected(k, v)
                })
            }
        }
        root.addView(buttons)
        setContentView(root)
    }

    fun addButton(text: String, onClick: () -> Unit) {
        buttons.addView(createButton(text, onClick), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }

    private fun createButton(text: String, onClick: () -> Unit) = Button(context).apply {
        this.text = text
        setTextColor(context.getColor(R.color.white))
        setBackgroundResource(R.drawable.round_btn)
        setOnClickListener { onClick() }
    }
}
