/*
 * Stacks its visible TextView children top to bottom and shares one line budget, maxLines, among
 * them in child order. onMeasure first reserves every child's minLines. It then gives each child
 * up to its own original maxLines or what is left of the budget, measures it, and records it in
 * visibleSet if it got at least one line. onLayout and drawChild both read visibleSet, so a child
 * that ran out of budget is neither positioned nor drawn, and both depend on onMeasure having run
 * first.
 */
package com.ixrotor.android.mln.views

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.util.SparseIntArray
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ixrotor.android.mln.kotlin.extensions.allViews
import com.ixrotor.android.mln.kotlin.extensions.bottom
import com.ixrotor.android.mln.kotlin.extensions.height
import com.ixrotor.android.mln.kotlin.extensions.left
import com.ixrotor.android.mln.kotlin.extensions.margins
import com.ixrotor.android.mln.kotlin.extensions.styledAttributes
import com.ixrotor.android.mln.kotlin.extensions.top
import com.ixrotor.android.mln.kotlin.extensions.width
import com.ixrotor.android.mln.views.utils.MeasureUtils

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class MaxLineTextViewGroup
@JvmOverloads
constructor(context: Context, attributeSet: AttributeSet? = null) : ViewGroup(context, attributeSet) {

    // Keyed by child hashCode, this holds each TextView's maxLines as first seen, which must be
    // kept because onMeasure overwrites the view's own maxLines on every pass.
    private val maxLineLookup = SparseIntArray()
    // Holds the hashCodes of children that received lines in the latest onMeasure; it is cleared
    // and refilled on each measure.
    private val visibleSet = mutableSetOf<Int>()

    // Total line budget across all children; a change requests layout so the split is recomputed,
    // and the Int.MAX_VALUE default leaves each child at its own limit.
    var maxLines: Int   by object : ObservableProperty<Int>(Int.MAX_VALUE) {
        override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
            if (oldValue != newValue) {
                requestLayout()
            }
        }
    }

    init {
        // Reads android:maxLines from XML; index 0 is the only attribute requested, and a missing
        // attribute keeps the unlimited default.
        maxLines = attributeSet.styledAttributes(context, intArrayOf (android.R.attr.maxLines)) {
            getInt(0, Int.MAX_VALUE)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        var width = paddingLeft + paddingRight
        var height = paddingTop + paddingBottom
        var remainingLines = maxLines

        visibleSet.clear()

        val allViews = allViews()
                .filter { it is TextView && it.visibility != View.GONE }
                .map { it as TextView }
                .toList()

        // Reserving every child's minLines up front stops earlier children from using lines later
        // ones need: a budget of 5 with two children at minLines 1 leaves 3 to share.
        remainingLines -= allViews.sumBy { it.minLines }

        allViews.forEach { view ->

            // cache the "default" maxLine value
            var maxLine = maxLineLookup[view.hashCode(), -1]
            // The -1 lookup default marks a child not yet cached.
            if (maxLine < 0) {
                maxLineLookup.put(view.hashCode(), view.maxLines)
                maxLine = view.maxLines
            }

            // A child may use its reserved minLines plus whatever is still shared, capped by its
            // cached limit; continuing the example, a first child with limit 10 gets min(3 + 1,
            // 10) = 4.
            maxLine = minOf(remainingLines + view.minLines, maxLine)

            if (maxLine > 0) { // we have space, use it!
                view.maxLines = maxLine
                // measureChildWithMargins already takes padding and margins from the width. Children
                // are stacked vertically, so height is added up below instead.
                measureChildWithMargins(
                        view,
                        widthMeasureSpec,
                        0,
                        0,
                        0)

                // Width is the widest child plus its margins and the group's padding.
                width = maxOf(width, view.measuredWidth + view.margins.width + paddingLeft + paddingRight)
                height += view.measuredHeight + view.margins.height
                // Only lines actually shown beyond the reservation are charged: if the first child
                // shows 4 lines, 3 leave the pool and the next child gets min(0 + 1, its limit) =
                // 1 line.
                remainingLines -= minOf(view.lineCount, maxLine) - view.minLines
                visibleSet += view.hashCode()
            }
        }

        setMeasuredDimension(
                MeasureUtils.clampToSpec(width, widthMeasureSpec),
                MeasureUtils.clampToSpec(height, heightMeasureSpec))
    }


    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Places each child that got lines directly under the previous one, adding its top margin
        // before it and its bottom margin after; children outside visibleSet take no space.
        var top = paddingTop

        allViews()
                .filter { it.visibility != View.GONE && visibleSet.contains(it.hashCode()) }
                .forEach { view ->
                    val left = paddingLeft + view.margins.left
                    val translatedTop = top + view.margins.top

                    view.layout(
                            left,
                            translatedTop,
                            left + view.measuredWidth,
                            translatedTop + view.measuredHeight)

                    top = translatedTop + view.measuredHeight + view.margins.bottom
                }
    }

    override fun drawChild(canvas: Canvas?, child: View?, drawingTime: Long): Boolean {

        // Children left out of visibleSet are not moved by onLayout and may keep bounds from an
        // earlier pass, so they are skipped here.
        return if (child != null && visibleSet.contains(child.hashCode())) {
            super.drawChild(canvas, child, drawingTime)
        } else {
            false
        }
    }

    // MarginLayoutParams are required because measure and layout read each child's margins; the
    // default fills the parent both ways, since -1 is MATCH_PARENT.
    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams = MarginLayoutParams(context, attrs)
    override fun generateLayoutParams(p: LayoutParams): LayoutParams = MarginLayoutParams(p)
    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(-1, -1)
}
