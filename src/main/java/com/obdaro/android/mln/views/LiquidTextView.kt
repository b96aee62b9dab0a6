/*
 * Draws text that flows around the layout's own child views, which it treats as rectangular
 * obstacles. Each onDraw rebuilds the obstacles from the children's margin-expanded bounds. For
 * every line, getUsableLine picks the widest gap that no obstacle covers, and getUsableTextLength
 * fits text into that gap, backing up to a space. The height reached by the text or by the lowest
 * obstacle is kept for onMeasure, and the remeasure flag set by invalidate() makes onDraw request
 * one layout so that height is applied.
 */
package com.obdaro.android.mln.views

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.support.constraint.ConstraintLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

import com.obdaro.android.mln.R

class LiquidTextView
@JvmOverloads
constructor(context: Context, attrSet: AttributeSet? = null, defStyle: Int = 0) : ConstraintLayout(context, attrSet, defStyle) {

    private var spacingAdd: Float = 0f
    private var textStyle: Int = 0
    private var obstacles: MutableList<Obstacle> = mutableListOf()
    // Set by every invalidate() and cleared when onDraw requests layout, so drawing asks for
    // layout once per invalidation.
    private var remeasure = true
    // Reported by onMeasure when the height is not EXACTLY; onDraw replaces this starting value.
    private var desiredHeight: Int = 100
    var text: CharSequence = ""
        set(value) {
            field = value
            invalidate()
            requestLayout()
        }
    var textColor: Int = Color.BLACK
        set(value) {
            field = value
            textPaint.color = value
            invalidate()
            requestLayout()
        }
    var textSize: Float = resources.displayMetrics.scaledDensity * 20
        set(value) {
            field = value
            textPaint.textSize = value
            invalidate()
            requestLayout()
        }
    private var textPaint: TextPaint = TextPaint()
    private var spacingMult: Float = 1f
    // Computed on each use, so later changes to textSize or spacing change the line height.
    private val lineHeight: Int get() = Math.round(textPaint.getFontMetricsInt(null) * spacingMult + spacingAdd)

    init {
        attrSet?.let { attrs ->
            getAttrs(context, attrs)
        }

        val scale = resources.displayMetrics.density
        // This replaces the paint that the textSize and textColor setters wrote to while
        // attributes were read, so size and color are applied again below.
        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.density = scale
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, textStyle)
        textPaint.textSize = textSize
        textPaint.color = textColor

        // A background, even a transparent one, keeps the framework from skipping this ViewGroup's
        // own drawing, so onDraw runs.
        setBackgroundColor(Color.TRANSPARENT)
    }

    private fun getAttrs(context: Context, attrSet: AttributeSet) {
        val attributes = context.theme.obtainStyledAttributes(
                attrSet, R.styleable.LiquidTextView, 0, 0)
        // Indices into the LiquidTextView styleable
        spacingAdd = attributes.getFloat(0, 0f)
        spacingMult = attributes.getFloat(1, 1f)
        // When an attribute set is present, unset attributes take these defaults (italic, 30px,
        // red) rather than the field initializers.
        textStyle = attributes.getInt(5, Typeface.ITALIC)
        textSize = attributes.getDimension(4, 30f)
        textColor = attributes.getColor(3, Color.RED)
        text = attributes.getText(2) ?: ""
        attributes.recycle()
    }

    // Appends one Obstacle per child that is not GONE, widened by its margins; onDraw clears the
    // list first. E.g. left 50, leftMargin 10, width 100 and rightMargin 5 give x from 40 to 155.
    private fun getObstacles() {
        for (index in (0 until childCount)) {
            val obstacleView = getChildAt(index)
            if (obstacleView.visibility != View.GONE) {
                val params = obstacleView.layoutParams as ConstraintLayout.LayoutParams
                val topLeftx: Int = obstacleView.left - params.leftMargin
                val topLefty: Int = obstacleView.top - params.topMargin
                val bottomRightx: Int = params.leftMargin + topLeftx + obstacleView.width + params.rightMargin
                val bottomRighty: Int = params.topMargin + topLefty + obstacleView.height + params.bottomMargin

                obstacles.add(Obstacle(topLeftx, topLefty, bottomRightx, bottomRighty))
            }
        }
    }

    // Largest obstacle bottom, or 0 with no obstacles, so the measured height covers every child.
    private fun getLowestY(): Int {
        var lowest: Int = 0

        obstacles.forEach { obstacle ->
            if (obstacle.bottomRighty > lowest) {
                lowest = obstacle.bottomRighty
            }
        }

        return lowest
    }

    // breakText counts the characters that fit in maxLength. If not all text fits and the cut
    // lands inside a word, the scan walks back to the nearest earlier space and returns the count
    // including it. E.g. "hello world foo" with 8 fitting: text[8] is 'r', the space is at 5, so 6
    // is returned and "world" moves to the next line.
    private fun getUsableTextLength(text: String, maxLength: Float): Int {
        val usableCount =textPaint.breakText(text, true, maxLength, null)

        return if ((usableCount >= text.length || text[usableCount] != ' ') &&
                (usableCount >= -1) &&
                (usableCount < text.length && text[text.length - 1] != ' ')) {
            var index = usableCount

            var usableWidth = usableCount

            while (true) {
                if (text[index] == ' ') {
                    usableWidth = index
                    break
                }
                index--
                if (index <= 0) {
                    break // No space before the break point, keep the measured count
                }
            }
            return usableWidth + 1
        }
        else {
            usableCount
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val viewwidth = width.toFloat()

        // Rebuilt every draw so moved, added or hidden children take effect.
        obstacles.clear()
        getObstacles()

        val lowestObstacleY = getLowestY()

        var lineBottom = 0f

        val remainingText = text.trim()
        val lineHeight = lineHeight

        var lineTop = 0

        var consumed = 0
        var lines = 0

        while (lineTop < remainingText.length) {
            lines++
            lineBottom = (paddingTop + lines * lineHeight -
                    (lineHeight + textPaint.fontMetrics.ascent))
            val usableLine = getUsableLine(lineBottom, lineHeight, viewwidth, obstacles)
            var stopIndex = consumed + getUsableTextLength(remainingText.subSequence(lineTop, remainingText.length).toString(), usableLine.length)
            if (stopIndex > remainingText.length) {
                stopIndex = remainingText.length
            }
            // A space left at the start by the previous word break is skipped when drawing, though
            // stopIndex was computed with it counted.
            if (remainingText[consumed] == ' ') {
                lineTop++
            }
            canvas.drawText(remainingText, lineTop, stopIndex, usableLine.leftBound, lineBottom, textPaint)
            lineTop = stopIndex
            consumed = lineTop
        }

        // E.g. a last baseline of 52 with lineHeight 30 gives 67; an obstacle reaching 120 makes
        // it 120.
        desiredHeight = Math.max(lowestObstacleY, (lineBottom + (lineHeight / 2)).toInt())

        if (remeasure) {
            remeasure = false
            requestLayout()
        }
    }

    // super.onMeasure measures the children. Width is the spec size when EXACTLY, otherwise the
    // current width, which is 0 before the first layout. Height is the spec size when EXACTLY,
    // otherwise the field left by the last onDraw.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)

        val desiredWidth = if (widthMode == View.MeasureSpec.EXACTLY) {
            widthSize
        } else {
            width
        }

        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)

        val desiredHeight = if (heightMode == View.MeasureSpec.EXACTLY) {
            heightSize
        } else {
            desiredHeight
        }
        setMeasuredDimension(desiredWidth, desiredHeight)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        invalidate()
    }

    // Every invalidation, including those from the property setters, re-arms the layout request at
    // the end of onDraw.
    override fun invalidate() {
        remeasure = true
        super.invalidate()
    }

    companion object {
        /**
         * Scratch list shared by all instances and cleared at the start of each getUsableLine
         * call.
         */
        private val lines: MutableList<Line> = emptyList<Line>().toMutableList()

        @JvmStatic
        private fun getUsableLine(lineBottom: Float, lineHeight: Int,
                        viewwidth: Float, obstacles: MutableList<Obstacle>):Line {
            val fullyUsableLine = Line(0f, viewwidth)
            val lineTop = lineBottom - lineHeight

            lines.clear()

            obstacles.forEach { obstacle ->
                if (obstacle.doesBlockLine(lineBottom, lineTop)) {
                    // Calculate the usable region for each line
                    val leftLine = Line(0f, obstacle.topLeftx.toFloat())
                    val rightLine = Line(obstacle.bottomRightx.toFloat(), viewwidth)

                    // Remove any areas that are foreshortened by other obstacles
                    obstacles.forEach { otherObstacle ->
                        if (otherObstacle != obstacle &&
                                otherObstacle.doesBlockLine(lineBottom, lineTop)) {

                            if (otherObstacle.isLefterThan(obstacle)) {
                                leftLine.leftBound = otherObstacle.bottomRightx.toFloat()
                            }
                            if (otherObstacle.isRighterThan(obstacle)) {
                                rightLine.rightBound = otherObstacle.topLeftx.toFloat()
                            }
                        }
                    }

                    // Keep only the regions that are valid
                    if (leftLine.isValid) {
                        lines.add(leftLine)
                    }
                    if (rightLine.isValid) {
                        lines.add(rightLine)
                    }
                }
            }

            return if (lines.isNotEmpty()) {
                var longestLine: Line? = null
                lines.forEach { line ->
                    if (longestLine == null || (line.length > longestLine!!.length) ) {
                        longestLine = line
                    }
                }
                longestLine!!
            }
            else {
                fullyUsableLine
            }
        }
    }
}
