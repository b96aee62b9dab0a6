package com.obdaro.android.mln.app.ui.stream.decorations

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import timber.log.Timber

class DividerDecoration(private val divider: Drawable,
                        private val dividerHeight: Int,
                        private val inset: Int? = null)
    : RecyclerView.ItemDecoration() {

    /**
     * Implemented by view holders that want a divider; holders that are not Dividable never get
     * one drawn.
     */
    interface Dividable {
        val direction: Direction
        val offset: Int
        fun isDividable(): Boolean

        enum class Direction {
            TOP,
            BOTTOM;
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
    }

    /**
     * True when the upper row draws below itself and the lower row draws above itself, which would
     * put two dividers at the same edge.
     */
    private fun wouldOverlap(topView: Dividable, bottomView: Dividable): Boolean {
        return topView.direction == Dividable.Direction.BOTTOM && bottomView.direction == Dividable.Direction.TOP
    }

    /**
     * Drawn over the children so dividers stay visible on top of row content.
     */
    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(canvas, parent, state)
        canvas.save()
        val childCount = parent.childCount
        // Only attached children are visited, so each row is compared with the next visible row,
        // not the next adapter item.
        for (i in 0..(childCount - 1)) {
            val child = parent.getChildAt(i)
            val topView = (parent.getChildViewHolder(child) as? Dividable)
            var bottomView: Dividable? = null
            // The last visible child has no neighbour and is never skipped as overlapping.
            if (i + 1 < childCount) {
                bottomView = parent.getChildViewHolder(parent.getChildAt(i + 1)) as? Dividable
            }
            if (topView != null) {
                // On overlap the upper row's divider is skipped and the lower row's TOP divider
                // draws instead.
                if (bottomView != null && wouldOverlap(topView, bottomView)) {
                    Timber.d("Skipping divider draw on view #$i")
                    continue
                }
                when (topView.direction) {
                    Dividable.Direction.TOP -> {
                        // translationY is included so the divider moves with animated rows; offset
                        // shifts it from the edge, and the divider sits entirely above that line.
                        val dividerBottom = child.top + Math.round(child.translationY) + topView.offset
                        val dividerTop = dividerBottom - dividerHeight

                        // With an inset, the divider spans the full display width minus the inset
                        // on both sides, e.g. width 1080 and inset 16 gives 16 to 1064, regardless
                        // of the child's own bounds.
                        val dividerLeft = inset ?: child.left
                        val dividerRight = inset?.let { child.context.resources.displayMetrics.widthPixels - it }
                                ?: (dividerLeft + child.width)

                        divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom)
                        divider.draw(canvas)
                    }
                    Dividable.Direction.BOTTOM -> {
                        val dividerBottom = child.bottom + Math.round(child.translationY) + topView.offset
                        val dividerTop = dividerBottom - dividerHeight

                        val dividerLeft = inset ?: child.left
                        val dividerRight = inset?.let { child.context.resources.displayMetrics.widthPixels - it }
                                ?: (dividerLeft + child.width)

                        divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom)
                        divider.draw(canvas)
                    }
                }
            }
        }
        canvas.restore()
    }
}
