/*
 * Draws a solid mask color with a transparent circle cut out of it, so content behind shows
 * through a round window. Each bounds change rebuilds an ARGB_4444 bitmap holding the mask. Draw
 * copies that bitmap to the canvas through a paint that carries the alpha and color filter.
 */
package com.obdaro.android.mln.app.onboarding.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.annotation.ColorInt

class CircleMaskDrawable(
        @ColorInt private val maskColor: Int
) : Drawable() {
    private val paint = Paint()
    private var bitmap: Bitmap? = null
    // Punches a transparent circle out of the mask color
    private val eraser = Paint().apply {
        // CLEAR zeroes destination pixels wherever the circle lands, so the paint color has no
        // effect on the result.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        color = 0x0
    }

    fun clear() {
        bitmap?.recycle()
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // The old bitmap is recycled before a new one is made for the new size.
        bitmap?.recycle()

        bitmap = Bitmap.createBitmap(
                bounds.width(),
                bounds.height(),
                Bitmap.Config.ARGB_4444
        ).also {
            Canvas(it).apply {
                drawColor(maskColor)
                // The radius is half the height, so bounds 0,0,400,200 give a circle of radius 100
                // centered at (200,100) that touches only the top and bottom edges.
                drawCircle(
                        bounds.centerX().toFloat(),
                        bounds.centerY().toFloat(),
                        bounds.height() / 2.0f,
                        eraser
                )
            }
        }
    }

    override fun draw(canvas: Canvas) {
        bitmap?.let {
            // Nothing is drawn until bounds have been set at least once.
            canvas.drawBitmap(it, 0f, 0f, paint)
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun getOpacity(): Int {
        return paint.alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }
}
