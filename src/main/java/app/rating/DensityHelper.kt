/*
 * Converts dp and sp sizes to pixels using the context's current display metrics density factors.
 */
package app.rating

import android.content.Context

class DensityHelper(private val context: Context) {
    fun dpToPx(dp: Int): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    fun spToPx(sp: Int): Float {
        return sp *  context.resources.displayMetrics.scaledDensity
    }
}
