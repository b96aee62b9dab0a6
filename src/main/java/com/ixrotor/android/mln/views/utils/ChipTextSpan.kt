/*
 * Draws a text range as a rounded, coloured chip. getSize copies the line's paint into textPaint,
 * shrinks it and stores the padded width. draw reuses both, so it depends on getSize having run
 * first.
 */
package com.ixrotor.android.mln.views.utils

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.support.annotation.ColorInt
import android.text.TextPaint
import android.text.style.ReplacementSpan

class ChipTextSpan(
    private val radius: Float,
    private val pad: Float,
    @ColorInt private val textColor: Int,
    var backgroundColor: Int
) : ReplacementSpan() {
    private var chipWidth: Int = 0
    private val bgRect: RectF = RectF()
    private val textPaint: TextPaint = TextPaint()

    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        // Chip text is drawn smaller than the surrounding text, with padding on both sides
        textPaint.set(paint)
        // The size drops by pad itself, so text size 40 with pad 8 is measured at 32.
        textPaint.textSize -= pad
        textPaint.color = textColor
        chipWidth = Math.round(textPaint.measureText(text, start, end) + 2 * pad)
        return chipWidth
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        val textHeight = paint.descent() - paint.ascent()
        val containerHeight = bottom - top

        // Background and text are both centred vertically within the line height
        val rectTop = top + (containerHeight - textHeight) / 2

        // The rectangle takes the host paint's height, not textPaint's, so the chip stands taller
        // than its smaller text.
        bgRect.set(x, rectTop, x + chipWidth, rectTop + textHeight)
        // This sets the colour on the paint the caller passed in.
        paint.color = backgroundColor
        canvas.drawRoundRect(bgRect, radius, radius, paint)

        // Ascent is negative, so subtracting it moves from the centred top of textPaint's text
        // down to its baseline.
        val textBaseline =
                top + (containerHeight - (textPaint.descent() - textPaint.ascent())) / 2 - textPaint.ascent()

        canvas.drawText(text, start, end, x + pad, textBaseline, textPaint)
    }
}
