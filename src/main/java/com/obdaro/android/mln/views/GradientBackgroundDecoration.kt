/*
 * Paints a gradient from transparent to endColor in the band that starts at the bottom of the
 * PagingLayoutManager's active item. The band covers the next item's peek height plus the list's
 * bottom padding. It is drawn in onDraw, so it sits beneath the item views, and one drawable is
 * reused and re-bounded on each pass.
 */
package com.obdaro.android.mln.views

import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.support.annotation.ColorInt
import android.support.v4.graphics.ColorUtils
import android.support.v7.widget.RecyclerView

/**
 * [RecyclerView.ItemDecoration] implementation that draws a gradient below the active item, over the peeking
 * next section of a [PagingLayoutManager]
 */
class GradientBackgroundDecoration(@ColorInt private val endColor: Int) : RecyclerView.ItemDecoration() {

    private val gradient = GradientDrawable().apply {
        // The top stop is endColor with alpha 0, so with GradientDrawable's default top-to-bottom
        // orientation the band fades in downward.
        colors = intArrayOf(ColorUtils.setAlphaComponent(endColor, 0), endColor)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val layoutManager = parent.layoutManager as? PagingLayoutManager
                ?: throw IllegalStateException("GradientBackgroundDecoration can only be used with a PagingLayoutManager")

        val activePosition = layoutManager.activePosition
        // Nothing is drawn unless both the active view and the one after it are laid out.
        layoutManager.findViewByPosition(activePosition)?.let { activeView ->
            layoutManager.findViewByPosition(activePosition + 1)?.let { peakView ->
                val peekHeight = layoutManager.calculatePeekHeight(peakView)
                val top = activeView.bottom
                // A null peek counts as 0. For example, bottom 800, peek 120 and padding 40 give a
                // band from 800 to 960.
                val bottom = top + (peekHeight ?: 0) + parent.paddingBottom
                gradient.setBounds(0, top, parent.measuredWidth, bottom)
                gradient.draw(c)
            }
        }
    }
}
