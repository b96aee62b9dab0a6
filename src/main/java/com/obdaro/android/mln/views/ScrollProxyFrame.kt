/*
 * Keeps this frame's first child sliding inside the frame so it stays in the visible area while
 * the frame itself moves. Three triggers feed one path: a layout pass, a shift of the frame's own
 * top and bottom, and the onOffsetTopAndBottom callback all call syncOffset, which clamps the
 * child's top into the frame. onMeasure sizes the frame to the child's full height but then
 * re-measures the child to fit the parent's height. resizeTo and reset set or clear a forced child
 * height that onMeasure uses.
 */
package com.obdaro.android.mln.views

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.max
import kotlin.math.min

/**
 * A frame that does not draw itself and keeps its first child positioned inside the visible part
 * of the frame, so the child stays on-screen while an ancestor is scrolled.
 *
 * Focus is blocked for all descendants of this frame.
 */
class ScrollProxyFrame @JvmOverloads constructor(
        context: Context,
        attrSet: AttributeSet? = null,
        defStyle: Int = 0
) : FrameLayout(context, attrSet, defStyle), ArticleViewGroup.OffsetListener {
    /**
     * Scratch objects reused by every syncOffset call; rectOffset receives the frame's global
     * offset.
     */
    private val postRect = Rect()
    private val rectOffset = Point()
    /**
     * Height forced on the child while measuring; -1, like any negative value, means no override.
     */
    private var overrideHeight: Int = -1

    init {
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        setWillNotDraw(true)
    }

    fun reset() {
        overrideHeight = -1
    }

    fun resizeTo(newHeight: Int) {
        if (overrideHeight != newHeight) {
            overrideHeight = newHeight
            // Only a changed height schedules a layout, 500 ms later; repeating the same height
            // posts nothing.
            postDelayed({ requestLayout() }, 500L)
        }
    }

    private fun syncOffset(overlordTop: Int? = null) {
        getChildAt(0)?.also { child ->
            if (getGlobalVisibleRect(postRect, rectOffset)) {
                // With overlordTop given, the offset is this frame's top plus overlordTop;
                // otherwise it is the global y reported above.
                val offset =
                        (overlordTop?.let { top - (-it) } ?: rectOffset.y)  // our current offset from whatever's on top of us
                child.apply {
                    // Example: frame 1000 tall, child 300; offset -400 gives 400, offset -900 is
                    // capped at 700, any positive offset gives 0.
                    val desiredCursor =
                            min(
                                    max(0, -(offset)), // move up enough to be on-screen, but not past the end of this frame
                                    this@ScrollProxyFrame.height - height
                            )
                    // Shifts the child so its top lands on desiredCursor, then scrolls the child's
                    // content to that same top.
                    offsetTopAndBottom(desiredCursor - top)
                    scrollTo(0, top)
                }
            }
        }
    }

    override fun onOffsetTopAndBottom(overlordTop: Int?) = syncOffset(overlordTop)

    override fun offsetTopAndBottom(offset: Int) {
        super.offsetTopAndBottom(offset)
        syncOffset()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        getChildAt(0)?.apply {
            // A forced height is measured EXACTLY; without one the child gets an unspecified spec
            // and reports its natural height.
            measure(widthMeasureSpec, overrideHeight.takeIf { it >= 0 }?.let { h ->
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
            } ?: MeasureSpec.UNSPECIFIED)
            this@ScrollProxyFrame.setMeasuredDimension(measuredWidth, measuredHeight)
            val src = this@ScrollProxyFrame.parent
            // The frame keeps the full child height, but the child is re-measured against the
            // parent's height: with a 2000 child and an 800 parent the child gets the parent's
            // spec, while a 500 child gets exactly 500.
            val verticalMeasureSpec = when (src) {
                is ArticleViewGroup -> src.getParentMeasureSpec()
                is ViewGroup -> MeasureSpec.makeMeasureSpec(src.measuredHeight, MeasureSpec.EXACTLY)
                else -> heightMeasureSpec
            }.let {
                val verticalSize = MeasureSpec.getSize(it)
                if (verticalSize > measuredHeight) {
                    MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
                } else {
                    it
                }
            }
            measure(widthMeasureSpec, verticalMeasureSpec)
        } ?: super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // super.onLayout repositions the child, which drops the earlier shift, so the offset is
        // applied again.
        super.onLayout(changed, left, top, right, bottom)
        syncOffset()
    }
}
