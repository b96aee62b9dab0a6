/*
 * Adds vertical spacing around date-header rows in a RecyclerView: getItemOffsets asks
 * shouldDecorate whether a row's holder is a DateTopperViewHolder, and only those rows get padding
 * read from dimension resources.
 */
package com.obdaro.android.mln.app.ui.stream.decorations

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.pushtopic.DateTopperViewHolder
import kotlin.math.roundToInt

class DateItemDecoration : RecyclerView.ItemDecoration() {

    private fun shouldDecorate(view: View, parent: RecyclerView): Boolean {
        val viewHolder: RecyclerView.ViewHolder = parent.getChildViewHolder(view)
        return viewHolder is DateTopperViewHolder
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (shouldDecorate(view, parent)) {
            // getDimension returns float pixels; roundToInt below turns them into whole pixels, so
            // 12.5 becomes 13.
            val topOffset = view.context.resources.getDimension(R.dimen.date_topper_top)
            val bottomOffset = view.context.resources.getDimension(R.dimen.date_topper_bottom)
            // At adapter position 0 the top gap reuses the bottom dimension instead of
            // date_topper_top.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.set(0, bottomOffset.roundToInt(), 0, bottomOffset.roundToInt())
            } else {
                outRect.set(0, topOffset.roundToInt(), 0, bottomOffset.roundToInt())
            }
        } else {
            // Other rows fall back to the base class, which gives them no offsets.
            super.getItemOffsets(outRect, view, parent, state)
        }
    }
}
