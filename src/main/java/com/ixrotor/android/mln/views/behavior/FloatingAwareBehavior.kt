/*
 * Pads scrolling content so it clears a floating view driven by FloatingAdBehavior, while keeping
 * the usual AppBarLayout scrolling layout. Every CoordinatorLayout callback here funnels into
 * applyInset. applyInset reads the dependency behavior's inset and edge, finds tagged targets
 * under the child with the shared ViewTraversal, and passes each one its padding through an
 * InsetApplier. Views opt in through enableInset, which stores their applier as a view tag.
 */
package com.ixrotor.android.mln.views.behavior

import android.content.Context
import android.graphics.Rect
import android.support.annotation.Px
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.padding
import com.ixrotor.android.mln.views.R

class FloatingAwareBehavior : AppBarLayout.ScrollingViewBehavior {

    /**
     * Remembered in layoutDependsOn because onLayoutChild gets no dependency argument but must
     * reapply the same inset; it is held through the WeakRef delegate.
     */
    private var dependency: View? by WeakRef(null)
    private val padRect = Rect()
    // Breadth-first search for tagged inset targets, not descending into a target once found
    private val traversal = ViewTraversal(dfs = false, prune = true) {
        it.getTag(R.id.floating_aware_inset_target) != null
    }

    constructor() : super()
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        val matchingBeh = FloatingAdBehavior.getBehavior(dependency)
        if (matchingBeh != null) {
            // Any view with a FloatingAdBehavior becomes the dependency, and the inset is applied
            // at once, before the first layout pass.
            this@FloatingAwareBehavior.dependency = dependency
            applyInset(child, dependency)
        }
        return matchingBeh != null || super.layoutDependsOn(parent, child, dependency)
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: View, layoutDirection: Int): Boolean {
        applyInset(child, dependency)
        return super.onLayoutChild(parent, child, layoutDirection)
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        applyInset(child, dependency)
        return super.onDependentViewChanged(parent, child, dependency)
    }

    override fun onDependentViewRemoved(parent: CoordinatorLayout, child: View, dependency: View) {
        super.onDependentViewRemoved(parent, child, dependency)
        // Passing null gives zero padding and insetEnabled false, so under DEFAULT_APPLIER the
        // targets go back to unpadded, clipped content.
        applyInset(child, null)
    }

    private fun applyInset(child: View, dependency: View?) {

        val depBeh = FloatingAdBehavior.getBehavior(dependency)
        val contentInset = depBeh?.contentInset
        val atTop = depBeh?.atTop == true
        // Only one edge gets the inset. For example, contentInset 48 with atTop false gives topPad
        // 0 and botPad 48, while a missing behavior or a null inset gives 0 for both.
        val topPad = if (depBeh != null && contentInset != null && atTop) {
            contentInset
        } else 0

        val botPad = if (depBeh != null && contentInset != null && !atTop) {
            contentInset
        } else 0

        // True whenever an inset value exists, even if that value is 0; appliers use it to decide
        // clipping, not the padding amounts.
        val inCleanSet = depBeh != null && contentInset != null

        // Fall back to the child itself when no tagged descendant exists
        traversal.forRoot(child)
                .toList()
                .ifEmpty { listOf(child) }
                .forEach {
                    // Tag values that are not InsetAppliers fall back to DEFAULT_APPLIER, and so
                    // does the untagged child when it is used as the fallback target.
                    val inst = (it.getTag(R.id.floating_aware_inset_target) as? InsetApplier) ?: DEFAULT_APPLIER
                    inst.onApplyInset(it, inCleanSet, topPad, botPad)
                }
    }

    interface InsetApplier {
        fun onApplyInset(view: View, insetEnabled: Boolean, @Px top: Int, @Px bottom: Int)
    }

    companion object {
        @JvmField
        val DEFAULT_APPLIER = object : InsetApplier {
            // Turning off clipToPadding while the inset is active lets content scroll into the
            // padded strip instead of being cut off at its edge.
            override fun onApplyInset(view: View, insetEnabled: Boolean, top: Int, bottom: Int) {
                view.padding(top = top, bottom = bottom)
                (view as? ViewGroup)?.clipToPadding = !insetEnabled
            }
        }

        /**
         * For targets that should keep whatever clipToPadding setting they already have.
         */
        val PAD_NO_CLIP = object : InsetApplier {
            override fun onApplyInset(view: View, insetEnabled: Boolean, top: Int, bottom: Int) {
                view.padding(top = top, bottom = bottom)
            }
        }

        @JvmStatic
        fun enableInset(view: View) {
            enableInset(view, null)
        }

        @JvmStatic
        fun enableInset(view: View, applier: InsetApplier?) {
            // A null applier is stored as DEFAULT_APPLIER, so the tag is never null and the view
            // always passes the traversal filter.
            view.setTag(R.id.floating_aware_inset_target, applier ?: DEFAULT_APPLIER)
        }
    }
}
