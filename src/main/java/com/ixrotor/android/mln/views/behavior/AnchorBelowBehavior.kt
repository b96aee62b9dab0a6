package com.ixrotor.android.mln.views.behavior

import android.content.Context
import android.support.annotation.IdRes
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import android.view.View
import com.ixrotor.android.mln.kotlin.extensions.margins
import com.ixrotor.android.mln.kotlin.extensions.styledAttributes
import com.ixrotor.android.mln.kotlin.extensions.top
import com.ixrotor.android.mln.views.R

/**
 * Lays the child out directly below the view given by the layout_anchor_below styled attribute,
 * horizontally centered on that view.
 */

class AnchorBelowBehavior @JvmOverloads constructor(
        context:Context? = null,
        attributeSet:AttributeSet? = null
): CoordinatorLayout.Behavior<View>(context, attributeSet) {

    /**
     * Stays R.id.none when the attribute is absent or the behavior is built without context and
     * attributes, so only a dependency whose id equals R.id.none would match.
     */
    @IdRes
    private var anchorId = R.id.none
    private var targetTop = 0
    private var targetLeft = 0

    init {
        if ((context != null) && (attributeSet != null)) {
            attributeSet.styledAttributes(context, R.styleable.AnchorBelowBehavior) {
                anchorId = getResourceId(R.styleable.AnchorBelowBehavior_layout_anchor_below, anchorId)
            }
        }
    }

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        // Only the anchor view drives this child's position; every other sibling is ignored.
        return ( dependency.id == anchorId )
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        // Shifts the child so its top meets the anchor's bottom, e.g. anchor bottom 300 and child
        // top 280 give an offset of 20.
        val offset = dependency.bottom - child.top
        child.offsetTopAndBottom( offset )
        // The stored position is reused by onLayoutChild, so a later layout pass keeps the child
        // below the anchor instead of snapping back.
        targetTop = dependency.bottom + child.margins.top
        // Centers on the anchor, e.g. anchor left 0, width 400, child width 100 gives a left of
        // 150.
        targetLeft = dependency.left + (dependency.measuredWidth - child.measuredWidth)/2
        // Reports a change only when the child actually moved.
        return (offset != 0)
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: View, layoutDirection: Int): Boolean {
        // place the child at the position computed from the anchor
        child.layout(targetLeft, targetTop, targetLeft+child.measuredWidth, targetTop+child.measuredHeight)
        // Returning true stops CoordinatorLayout from applying its default layout on top of this
        // one.
        return true
    }

    companion object {
        /**
         * Returns the [AnchorBelowBehavior] of the given view.
         * If the view has no CoordinatorLayout params or a different behavior,
         * returns null.
         */
        @JvmStatic fun getBehavior(view: View?): AnchorBelowBehavior? = (view?.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? AnchorBelowBehavior
    }
}
