/*
 * Lays its children out in a single horizontal row, starting with a TextView label it creates
 * itself, and can reserve room for and draw a thin separator strip. onMeasure adds up child
 * widths, takes the tallest child, adds padding and the separator height, and narrows the label
 * when the total is wider than the width spec allows. onLayout then places children left to right,
 * centred vertically in the height that remains once the separator is taken out. Setting isShowing
 * to false drops the measured height to zero and skips layout and drawing; changing either flag
 * requests a new layout.
 */
package com.ixrotor.android.mln.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.TextView

import com.ixrotor.android.mln.kotlin.extensions.allViews
import com.ixrotor.android.mln.kotlin.extensions.height
import com.ixrotor.android.mln.kotlin.extensions.left
import com.ixrotor.android.mln.kotlin.extensions.margins
import com.ixrotor.android.mln.kotlin.extensions.right
import com.ixrotor.android.mln.kotlin.extensions.width
import com.ixrotor.android.mln.views.utils.MeasureUtils

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class StreamFooterViewGroup(context: Context, attributeSet: AttributeSet? = null) : ViewGroup(context, attributeSet) {
    private val labelView: TextView
    /**
     * Reused by dispatchDraw to hold the separator bounds, so no Rect is allocated per draw.
     */
    private val rect = Rect()
    private val paint = Paint()
        .apply {
            color = Color.parseColor("#EBEBEB")
        }

    /**
     * One density-independent pixel in physical pixels, truncated: a density of 2.75 gives 2.
     */
    private val separatorHeight = context.resources.displayMetrics.density.toInt()
    /**
     * Controls whether the separator height is added in onMeasure, excluded in onLayout and
     * painted in dispatchDraw.
     */
    var drawSeparator : Boolean by object : ObservableProperty<Boolean>(true) {
        override fun afterChange(property: KProperty<*>, oldB: Boolean, newValue: Boolean) {
            if (oldB != newValue){
                requestLayout()
            }
        }
    }

    var isShowing : Boolean by object : ObservableProperty<Boolean>(true) {
        override fun afterChange(property: KProperty<*>, oldB: Boolean, newValue: Boolean) {
            if (oldB != newValue){
                requestLayout()
            }
        }
    }

    /**
     * Passes straight through to the label, so the label's text drives the row's measured width.
     */
    var text : CharSequence?  get() = labelView.text
           set(value){ labelView.text = value }

    init {
        // The label is built from the group's own attributes, so text styling set on the group in
        // XML reaches it; its padding is zeroed so the group's padding is not applied twice.
        labelView = TextView(context, attributeSet).apply {
            layoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            setPadding(0,0,0,0)
        }

        addView(labelView)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = 0
        var height = 0

        allViews().forEach {
            // Each child is measured against the full specs, not the width already used; only the
            // label is corrected for overflow below.
            measureChild(it, widthMeasureSpec, heightMeasureSpec)
            width +=  it.measuredWidth + it.margins.width
            height = maxOf(height, it.measuredHeight + it.margins.height)
        }

        width += paddingLeft + paddingRight
        height += paddingTop + paddingBottom

        if (drawSeparator){
            height += separatorHeight
        }

        // if we are too wide, resize the label view
        val clampedWidth = MeasureUtils.clampToSpec(width, widthMeasureSpec)
        if (width != clampedWidth){
            // The label gives up exactly the overflow: in a 300 px row whose label is 200 px,
            // clamped to 250, the label is remeasured at 150 px and keeps its earlier measured
            // height.
            val labelWidth = clampedWidth - (width - labelView.measuredWidth)
            labelView.measure(makeMeasureSpec(labelWidth, EXACTLY), makeMeasureSpec(labelView.measuredHeight, EXACTLY))
        }

        // Children are still measured while hidden; only the group's own height drops to zero.
        height = if (isShowing) height
                 else 0


        setMeasuredDimension(MeasureUtils.clampToSpec(width, widthMeasureSpec), MeasureUtils.clampToSpec(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (isShowing) {
            var left = paddingLeft
            val top = paddingTop
            // This is the content height left for the children; with the separator on, its strip
            // is taken out before centring.
            var height = measuredHeight - top - paddingBottom

            if (drawSeparator && isShowing){
                height -= separatorHeight
            }

            allViews().forEach {
                // Centres the child together with its vertical margins inside that height.
                val translatedTop = top + (height -  it.margins.height - it.measuredHeight) / 2
                val translatedLeft = left + it.margins.left

                it.layout(
                        translatedLeft,
                        translatedTop,
                        translatedLeft + it.measuredWidth,
                        translatedTop + it.measuredHeight)

                left = translatedLeft + it.measuredWidth + it.margins.right
            }
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        if (isShowing) {
            super.dispatchDraw(canvas)
            if (drawSeparator) {
                // The strip spans the full clip width at the top of the clip bounds, and it is
                // painted after the children so it lies over them.
                canvas.getClipBounds(rect)
                rect.bottom = rect.top + separatorHeight
                canvas.drawRect(rect, paint)
            }
        }
    }

    /**
     * MarginLayoutParams let measure and layout read child margins; the default params wrap
     * content both ways.
     */
    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams  = MarginLayoutParams(context, attrs)
    override fun generateLayoutParams(p: LayoutParams?): LayoutParams      = MarginLayoutParams(p)
    override fun generateDefaultLayoutParams(): LayoutParams               = MarginLayoutParams(WRAP_CONTENT, WRAP_CONTENT)
}
