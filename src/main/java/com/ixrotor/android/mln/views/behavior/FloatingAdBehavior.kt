/*
 * Places a floating banner just outside the parent's padded top or bottom edge and slides it into
 * view with a translationY animation while it should show. syncVisibility decides this and runs on
 * every layout, on every nested pre-scroll and through refreshVisibility. The banner hides
 * whenever any descendant of its parent tagged through dodgeThisView has a visible area on screen.
 * A Control child supplies its own shouldShow and hears about changes. childRef, isChildShowing,
 * the animator and the cursor rect are shared across these paths, so onLayoutChild syncs before it
 * reuses cursor for gravity.
 */
package com.ixrotor.android.mln.views.behavior

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.support.design.widget.CoordinatorLayout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.dp
import com.ixrotor.android.mln.views.FloatingBannerAdView
import com.ixrotor.android.mln.views.R

class FloatingAdBehavior(
        context: Context
): CoordinatorLayout.Behavior<FloatingBannerAdView>() {

    private val bounds = Rect()
    private val cursor = Rect()
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        interpolator = DecelerateInterpolator()
        addUpdateListener(::updateChildAnimation)
    }
    private var childRef by WeakRef<View>(null)

    /**
     * Breadth-first search of the parent's descendants, matching views tagged through
     * dodgeThisView.
     */
    private val traversal = ViewTraversal(dfs = false) {
        it.getTag(R.id.floating_ad_behavior_dodge) == true
    }

    /**
     * Null means the current child has not been synced yet.
     */
    private var isChildShowing:Boolean? = null

    var atTop = false
    var floatMargin = context.dp(7)
    var isDodging = false
        private set

    val contentInset:Int?
        get() {
            val child = childRef
            // Null until a measured child is known to be showing; otherwise this is the space the
            // banner covers once slid in.
            return if ((child == null) || (isChildShowing != true) || (child.measuredHeight == 0)) null
                else (floatMargin + child.measuredHeight)
        }

    override fun onLayoutChild(parent: CoordinatorLayout, child: FloatingBannerAdView, layoutDirection: Int): Boolean {
        syncVisibility(child)

        val vAlign = if (atTop) {
            Gravity.TOP
        } else {
            Gravity.BOTTOM
        }

        bounds.set(parent.paddingLeft, parent.paddingTop, (parent.measuredWidth - parent.paddingRight), (parent.measuredHeight - parent.paddingBottom))
        // Negative inset grows the bounds by the child height, so the gravity puts the child fully
        // outside the padded area: with padded height 0..1000 and a child 50 tall, BOTTOM gives
        // 1000..1050.
        bounds.inset(0, -child.measuredHeight)
        Gravity.apply(vAlign or Gravity.CENTER_HORIZONTAL, child.measuredWidth, child.measuredHeight, bounds, cursor)
        child.layout(cursor.left, cursor.top, cursor.right, cursor.bottom)

        return true
    }

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: FloatingBannerAdView, directTargetChild: View, target: View, axes: Int, type: Int): Boolean {
        // Accepting every nested scroll lets onNestedPreScroll resync on any scroll.
        return true
    }

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: FloatingBannerAdView, target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
        syncVisibility(child)
    }

    private fun syncVisibility(child:View) {
        // A different child starts from the unsynced state, so its first sync may skip animating.
        if (child != childRef) {
            // track the new child and reset its state
            isChildShowing = null
            childRef = child
            animator.cancel()
        }

        // cursor serves only as scratch space here, because getGlobalVisibleRect just has to
        // report whether a dodged view shows at all.
        isDodging = (child.parent as? ViewGroup)?.let(traversal::forRoot)?.toList()
                .orEmpty()
                .any { it.getGlobalVisibleRect(cursor) }
        val control = child as? Control
        val shouldShow = (control?.shouldShow ?: (child.visibility == View.VISIBLE))
        val isShowing = !isDodging && shouldShow
        if (isChildShowing != isShowing) {
            val isFirstSync = (isChildShowing == null)
            isChildShowing = isShowing
            control?.onShowingChanged(isShowing)
            // A running animation reverses mid-way. Showing plays 0 to 1. A first hidden sync
            // snaps the child to 0 without animating. A later hide reverses from 1 to 0.
            when {
                animator.isRunning -> animator.reverse()
                isShowing -> animator.start()
                isFirstSync -> child.translationY = 0f
                else -> animator.reverse()
            }
        }
    }

    private fun updateChildAnimation(animator: ValueAnimator) {
        val child = childRef
        if (child == null) animator.cancel()
        else {
            val childDist = (floatMargin + child.measuredHeight).toFloat()
            // A top banner moves down and a bottom banner moves up; at value 1 with floatMargin 21
            // and height 150 it shifts 171 pixels.
            val translation = childDist.times(if (atTop) 1f else -1f).times(animator.animatedValue as Float)
            child.translationY = translation
        }
    }

    interface Control: CoordinatorLayout.AttachedBehavior {
        val shouldShow:Boolean
        fun onShowingChanged(isShowing:Boolean)
    }

    companion object {
        @JvmStatic fun getBehavior(view: View?): FloatingAdBehavior? = (view?.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? FloatingAdBehavior

        /**
         * requestLayout forces a new layout pass, so onLayoutChild re-runs syncVisibility with the
         * new tag.
         */
        @JvmStatic fun dodgeThisView(view: View, shouldDodge:Boolean = true) {
            view.setTag(R.id.floating_ad_behavior_dodge, shouldDodge)
            view.requestLayout()
        }

        @JvmStatic fun refreshVisibility(view:View) {
            getBehavior(view)?.syncVisibility(view)
        }
    }
}
