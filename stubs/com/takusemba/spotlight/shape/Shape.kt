/*
 * Stand-in for the Spotlight library's shapes (not served): each draws itself around a centre.
 */
package com.takusemba.spotlight.shape

import android.graphics.Canvas
import android.graphics.Paint

interface Shape {
    fun draw(canvas: Canvas, x: Float, y: Float, paint: Paint)
}

class Circle(private val radius: Float) : Shape {
    /**
     * Always drawn at full size, whereas library shapes draw with an animated value.
     */
    override fun draw(canvas: Canvas, x: Float, y: Float, paint: Paint) = canvas.drawCircle(x, y, radius, paint)
}

class RoundedRectangle(private val height: Float, private val width: Float, private val radius: Float) : Shape {
    override fun draw(canvas: Canvas, x: Float, y: Float, paint: Paint) =
        canvas.drawRoundRect(x - width / 2, y - height / 2, x + width / 2, y + height / 2, radius, radius, paint)
}
