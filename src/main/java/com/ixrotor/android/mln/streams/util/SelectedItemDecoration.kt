package com.ixrotor.android.mln.streams.util

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.support.annotation.ColorInt
import android.support.v7.widget.RecyclerView
import com.ixrotor.android.mln.kotlin.extensions.allViews

/**
 *  An [RecyclerView.ItemDecoration] which paints a [Paint] along the left side of your list-item
 *  when requested to do so.
 *
 *  The item in question should implement [SelectedItemDecoration.Selectable] to flag which items
 *  are selected and which are not.
 */
class SelectedItemDecoration(
    @ColorInt tint: Int
) : RecyclerView.ItemDecoration() {

    /**
     *  Allows the decoration to inquire if an item *should* be drawn-selected.
     */
    interface Selectable {

        /**
         *  Inquire if this item is currently selected - and thus should be decorated.
         *
         *  @return True if this should be decorated. False if not.
         */
        fun isSelected(): Boolean
    }

    private val paint = Paint().also {
        it.color = tint
    }

    private val bounds = RectF()

    /**
     * Reading and writing go straight to the paint, so a change shows on the next draw pass.
     */
    var color: Int
        @ColorInt get() = paint.color

        set(@ColorInt value) {
            paint.color = value
        }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        // Only views that are both Selectable view holders and report selected get a strip; others
        // are skipped.
        parent.allViews().forEach { view ->
            val viewHolder = parent.getChildViewHolder(view)
            (viewHolder as? Selectable)?.let { decorate ->
                if (decorate.isSelected()) {
                    with (bounds) {
                        // The strip spans from the view's laid-out left edge to its drawn left
                        // edge, so its width equals the horizontal translation; with no
                        // translation it is zero wide and draws nothing.
                        left = (view.x - view.left)
                        top = view.y
                        right = view.x
                        // Uses the measured height rather than the on-screen height, so scaling is
                        // not reflected.
                        bottom = view.y + view.measuredHeight
                    }
                    c.drawRect(bounds, paint)
                }
            }
        }
    }
}
