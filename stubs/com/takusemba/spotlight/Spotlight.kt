/*
 * Stand-in for the Spotlight library (not served): an overlay that dims the activity around each
 * target's shape and shows the target's overlay view; next() moves on, finish() ends it.
 */
package com.takusemba.spotlight

import android.animation.TimeInterpolator
import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.takusemba.spotlight.shape.Shape

interface OnSpotlightListener {
    fun onStarted()
    fun onEnded()
}

interface OnTargetListener {
    fun onStarted()
    fun onEnded()
}

class Target(val anchor: View, val shape: Shape, val overlay: View?, val listener: OnTargetListener?) {

    class Builder {
        private var anchor: View? = null
        private var shape: Shape? = null
        private var overlay: View? = null
        private var listener: OnTargetListener? = null

        fun setAnchor(view: View) = apply { anchor = view }

        fun setShape(shape: Shape) = apply { this.shape = shape }

        fun setOverlay(view: View) = apply { overlay = view }

        fun setOnTargetListener(listener: OnTargetListener) = apply { this.listener = listener }

        fun build() = Target(anchor!!, shape!!, overlay, listener)
    }
}

class Spotlight private constructor(
    private val activity: Activity,
    private val targets: List<Target>,
    private val color: Int,
    private val duration: Long,
    private val interpolator: TimeInterpolator?,
    private val listener: OnSpotlightListener?
) {
    private var index = -1
    private val clear = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }

    private val view = object : FrameLayout(activity) {
        init {
            setWillNotDraw(false)
            setLayerType(LAYER_TYPE_SOFTWARE, null)
            isClickable = true
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(color)
            val target = targets.getOrNull(index) ?: return
            val location = IntArray(2)
            // Reads the anchor's place at every draw, so the hole follows a moving view; the
            // library fixes the point once, when setAnchor(view) is called.
            target.anchor.getLocationInWindow(location)
            target.shape.draw(
                canvas, location[0] + target.anchor.width / 2f, location[1] + target.anchor.height / 2f, clear
            )
        }
    }

    fun start() {
        view.alpha = 0f
        (activity.window.decorView as ViewGroup).addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        view.animate().alpha(1f).setDuration(duration).setInterpolator(interpolator)
        listener?.onStarted()
        show(0)
    }

    fun next() {
        targets.getOrNull(index)?.listener?.onEnded()
        if (index + 1 < targets.size) show(index + 1) else finish()
    }

    fun finish() {
        // Removes the overlay at once, whereas the library fades it out first.
        val parent = view.parent as? ViewGroup ?: return
        parent.removeView(view)
        listener?.onEnded()
    }

    private fun show(position: Int) {
        index = position
        val target = targets.getOrNull(position) ?: return finish()
        view.removeAllViews()
        target.overlay?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            view.addView(it)
        }
        target.listener?.onStarted()
        // Shows the hole at full size at once, whereas the library animates the shape and its
        // effect in.
        view.invalidate()
    }

    class Builder(private val activity: Activity) {
        private var targets: List<Target> = emptyList()
        private var color = 0
        private var duration = 0L
        private var interpolator: TimeInterpolator? = null
        private var listener: OnSpotlightListener? = null

        fun setTargets(targets: List<Target>) = apply { this.targets = targets }

        fun setBackgroundColorRes(res: Int) = apply { color = ContextCompat.getColor(activity, res) }

        fun setDuration(duration: Long) = apply { this.duration = duration }

        fun setAnimation(interpolator: TimeInterpolator) = apply { this.interpolator = interpolator }

        fun setOnSpotlightListener(listener: OnSpotlightListener) = apply { this.listener = listener }

        fun build() = Spotlight(activity, targets, color, duration, interpolator, listener)
    }
}
