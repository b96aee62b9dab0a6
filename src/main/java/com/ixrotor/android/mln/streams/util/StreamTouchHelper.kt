package com.ixrotor.android.mln.streams.util

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.annotation.ColorInt
import android.support.v4.math.MathUtils
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.Gravity
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.density
import kotlin.math.abs
import kotlin.properties.Delegates

/**
 *  A [ItemTouchHelper.Callback] implementation for Stream-based Adapters.
 *
 *  @param dragDirs: the drag-allowance flags.
 *  See [ItemTouchHelper.Callback.getDragDirs] for more.
 *  @param swipeDirs: the swipe-allowance flags.
 *  See [ItemTouchHelper.Callback.getSwipeDirs] for more.
 *  @param controller: the [Controller] which manages move and delete requests.
 *  @param removeDrawable: the [Drawable] to display when removing views.
 *  @param removePadding: the padding around the [removeDrawable].
 */
class StreamTouchHelper internal constructor(
    dragDirs: Int,
    swipeDirs: Int,
    controller: Controller,
    private val removePadding: Float,
    private val removeDrawable: Drawable

) : ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    /**
     *  Callback to control change-actions which may create inconsistencies to the provided adapter.
     */
    interface Controller {

        /**
         *  Called to inquire if the item at [position] can be moved from its current position.
         *
         *  @param position: the adapter position of the [RecyclerView.ViewHolder] in question.
         *
         *  @return True if the item may be moved. False if not.
         */
        fun canMove(position: Int): Boolean
        
        /**
         *  Called to notify the [Controller] implementation that its internal data
         *  and [RecyclerView] should update to reflect a move of the item at [source] to [target].
         *
         *  @param source: the start position of the move.
         *  @param target: the end position of the move.
         */
        fun move(source: Int, target: Int)

        /**
         *  Called to inquire if the item at [position] can be deleted from its current position.
         *
         *  @param position: the adapter position of the [RecyclerView.ViewHolder] in question.
         *
         *  @return True if the item may be deleted. False if not.
         */
        fun canDelete(position: Int): Boolean

        /**
         *  Called to notify the [Controller] implementation that its internal data
         *  and [RecyclerView] should update to remove the item at [position] from the data-set.
         *
         *  @param position: the removal position.
         */
        fun delete(position: Int)
    }

    companion object {

        /**
         *  Convenience method to attach a new [StreamTouchHelper] to your [RecyclerView].
         *
         *  @param dragDirs: the drag-allowance flags of the returned [StreamTouchHelper]. Views
         *  are only draggable when allowed by the [Controller.canMove] implementation.
         *
         *  @param swipeDirs: the swipe-allowance flags of the returned [StreamTouchHelper]. Views
         *  are only swipeable when allowed by the [Controller.canDelete] implementation.
         *
         *  @param recyclerView: the [RecyclerView] to attach the [StreamTouchHelper] implementation to.
         *
         *  @param drawable: the [Drawable] to display when removing views.
         *
         *  @param controller: the [Controller] used to manage requests from this [StreamTouchHelper].
         */
        fun attach(
            dragDirs: Int,
            swipeDirs: Int,
            recyclerView: RecyclerView,
            drawable: Drawable,
            controller: Controller
        ) : StreamTouchHelper {
            val context = recyclerView.context
            // 35 density-independent pixels converted to pixels for this context.
            val removeGap = 35 * context.density
            return StreamTouchHelper(
                dragDirs = dragDirs,
                swipeDirs = swipeDirs,
                controller = controller,
                removePadding = removeGap,
                removeDrawable = drawable
            ).also { helper ->
                ItemTouchHelper(helper).attachToRecyclerView(recyclerView)
            }
        }
    }

    /**
     * The controller is weakly held; once it is collected, drags and swipes are refused and
     * deletions are dropped.
     */
    private val controllerRef by WeakRef(controller)
    private val swipeBounds: Rect = Rect()
    private val drawBounds: Rect = Rect()

    /**
     *  The color to tint [removeDrawable].
     */
    @get:ColorInt var tintColor: Int by Delegates.observable(Color.BLACK) { _, old, new ->
        if (old != new)
            removeDrawable.colorFilter = PorterDuffColorFilter(new, PorterDuff.Mode.SRC_IN)
    }

    override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) = when {
        // let the 'super' only allow a drag for items which the controller approves.
        controllerRef?.canMove(viewHolder.adapterPosition) == true -> {
            super.getDragDirs(recyclerView, viewHolder)
        }
        // return no drags at all if our [Controller] won't allow it.
        else -> 0
    }

    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) = when {
        // let the 'super' only allow a swipe for items which the controller approves.
        controllerRef?.canDelete(viewHolder.adapterPosition) == true -> {
            super.getSwipeDirs(recyclerView, viewHolder)
        }
        // return no swipes at all if our [Controller] won't allow it.
        else -> 0
    }

    override fun onMove(
        recyclerView: RecyclerView,
        source: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {

        val sPos = source.adapterPosition
        val tPos = target.adapterPosition


        // have our controller move the data accordingly (and notify our adapter).
        return if (controllerRef?.let { cont ->

                // the move is only done if both positions may be moved.
                if (!cont.canMove(sPos) or !cont.canMove(tPos))
                    false
                else {
                    cont.move(sPos, tPos)
                    true
                }
            } == true) true else false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // we've swiped
        val adapPos = viewHolder.adapterPosition
        // The position is passed as read, even if the holder is no longer bound to one.
        controllerRef?.delete(adapPos)

    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        // if we're on an swipe-action, draw our delete-drawable.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX != 0F) {
            val v = viewHolder.itemView
            val rGrav: Int
            with (swipeBounds) {

                // this is our swipe-bounds; use the base dX value itself when determining left/right.
                if (dX < 0F) {
                    // A negative dX reveals space on the right edge, so the strip runs from the
                    // shifted right edge back to the view's right.
                    left = v.right + dX.toInt(); right = v.right
                    rGrav = Gravity.RIGHT
                } else {
                    left = v.left; right = v.left + dX.toInt()
                    rGrav = Gravity.LEFT
                }
                top = v.top; bottom = v.bottom
            }

            with (drawBounds) {

                // now, let's see where our next grav-drawable be
                Gravity.apply(
                    rGrav or Gravity.CENTER_VERTICAL, removeDrawable.intrinsicWidth, removeDrawable.intrinsicHeight,
                    swipeBounds, removePadding.toInt(), 0, drawBounds
                )
            }

            // fade the drawable in as the swipe approaches its threshold.


            val p = getSwipeThreshold(viewHolder)
            // Fraction of the width swiped, divided by the threshold fraction, clamped to 0.3..1.
            // With width 1000, threshold 0.5 and dX -200: 200/1000/0.5 = 0.4, so alpha is 102.
            val a = MathUtils.clamp(abs(dX)/recyclerView.measuredWidth/p, 0.3F, 1F)
            removeDrawable.alpha = (255F*a).toInt()
            removeDrawable.bounds = drawBounds

            // Clipping to the revealed strip keeps the drawable hidden outside the area uncovered
            // by the swipe; the saved count restores the canvas for the item itself.
            val outerSc = c.save()
            c.clipRect(swipeBounds)
            removeDrawable.draw(c)
            c.restoreToCount(outerSc)
        }
        // Called after our drawing so the item view is painted over the drawable.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // Requests a layout after the gesture ends so positions settle after moves or removals.
        super.clearView(recyclerView, viewHolder)
        // re-layout once the drag or swipe has ended.
        recyclerView.requestLayout()
    }
}
