package com.obdaro.android.mln.views

import android.content.Context
import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable
import android.support.annotation.Px
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.RecyclerView.SCROLL_STATE_DRAGGING
import android.support.v7.widget.RecyclerView.SCROLL_STATE_IDLE
import android.support.v7.widget.RecyclerView.SCROLL_STATE_SETTLING
import android.util.DisplayMetrics
import android.view.View
import com.obdaro.android.mln.R
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.logBounds
import com.ixrotor.android.mln.kotlin.extensions.resName
import com.ixrotor.android.mln.kotlin.extensions.valueAt
import timber.log.Timber

/**
 * Lays out at most three children at once: an optional backing page above the anchor, the anchor
 * page, and an optional footer page that peeks up from the bottom by its peek height.
 */
class PagingLayoutManager(@Px defaultPeekHeight: Int, private val isDebugMode: Boolean = false) : RecyclerView.LayoutManager(),
    RecyclerView.SmoothScroller.ScrollVectorProvider {

    sealed class PageState {
        object Backing : PageState()
        object Footer : PageState()
        object Active : PageState()
        data class Transitioning(val current: Int, val total: Int, val toFooter: Boolean) : PageState()

        override fun toString(): String {
            return when (this) {
                is Transitioning -> super.toString()
                else -> this::class.java.simpleName
            }
        }
    }

    interface PageController {
        val peekHeight: Int?

        /**
         * Called when the viewholder's state changes.
         */
        fun onPageState(state: PageState, animate: Boolean)

        /**
         * If set to true, the underlying scroll position will not scroll when the paged view is in
         * the animating / snapping state.
         */
        val shouldPreventScrollingDown: Boolean

        class Default : PageController {
            override val peekHeight: Int? = null
            override val shouldPreventScrollingDown: Boolean = false
            override fun onPageState(state: PageState, animate: Boolean) {
            }
        }
    }

    interface OnActivePositionChangeListener {

        /**
         * Don't do gross stuff on this listener. It should ideally only be used to scroll to the active position.
         */
        fun onActivePositionChanged(position: Int)
    }

    private var recyclerView: RecyclerView? by WeakRef()

    /**
     * The default peek height to use (in pixels). To change the peek height for a specific view,
     * override the [PageController.getPeekHeight] and return a non-null value.
     */
    @get:Px
    var defaultPeekHeight: Int by PeekHeightWatcher(defaultPeekHeight, defaultPeekHeight, this)

    /**
     * Listener to be notified when the view settles to a new active position.
     */
    var onActiveChangeListener: OnActivePositionChangeListener? by WeakRef(null)

    /**
     * Current "active" view adapter posiion.
     *
     * The active page is defined as:
     * - The view is not scrolling or settling.
     * - As the end of a page settle, the current view adapter position.
     * - If the children haven't been laid out yet, -1
     */
    var activePosition: Int by ActivePositionWatcher(-1, -1, this)
        private set

    private var shouldLockFling = true

    /**
     * Saved scroll state: the anchor's adapter position, its decorated top, and the peek height in
     * effect, where null means the anchor is not resting on a peek.
     */
    private data class State(val position: Int, val top: Int, val peekHeight: Int?) : Parcelable {
        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<State> {
                override fun createFromParcel(parcel: Parcel?): State = parcel?.run {
                    State(
                        position = parcel.readInt(),
                        top = parcel.readInt(),
                        peekHeight = parcel.readInt().takeIf { it >= 0 }
                    )
                } ?: throw IllegalStateException("Unable to restore object from null parcel")

                override fun newArray(size: Int) = emptyArray<State>()
            }

            @JvmField val DEFAULT = State(0, 0, null)
        }

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(position)
            dest.writeInt(top)
            dest.writeInt(peekHeight ?: -1)
        }
    }

    private var anchor: State = State.DEFAULT
    private var velocity: Float = 0f
    private var overscrollDirection: Int? = null
    private var isSettlingToFooter: Boolean? = null

    companion object {
        @JvmStatic
        fun create(@Px defaultPeekHeight: Int) = PagingLayoutManager(defaultPeekHeight)

        @JvmStatic
        fun setPageController(view: View, control: PageController) {
            view.setTag(R.id.paging_layout_header, control)
        }
    }

    fun calculatePeekHeight(view: View): Int? {
        val position = getPosition(view)
        return when (position) {
            // Only the anchor and the page after it can have a peek height; every other position
            // returns null.
            anchor.position -> anchor.peekHeight
            anchor.position + 1 -> getPeekHeight(view)
            else -> null
        }
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (state.itemCount == 0) {
            return removeAndRecycleAllViews(recycler)
        }

        detachAndScrapAttachedViews(recycler)

        // The range excludes itemCount, so a stored position past the last item is pulled back to
        // the last index here.
        val position = anchor.position.coerceIn(0 until state.itemCount)
        var peekHeight = anchor.peekHeight
        // The first item has no page above it, so it cannot rest on a peek and its top can never
        // sit below the parent's top.
        val top = if (position == 0) {
            peekHeight = null

            // Normalize this to always at least match the top position for the backing view
            anchor.top.coerceAtMost(this.top)
        } else {
            anchor.top
        }
        anchor = State(position, top, peekHeight)

        val anchorView = addRecycledView(recycler, getAnchorPageState(anchor), position, 0, left, top)
        // A gap above the anchor is filled by the previous page, which is laid out at index 0 so
        // that it draws underneath.
        if (top > this.top) {
            // if the anchor has space for a backing view, add it. This also means the anchor isn't at the top of the parent.
            positionBackingView(
                addRecycledView(recycler, PageState.Backing, position - 1, 0, left, top = this.top),
                anchorPeek = peekHeight
            )
        }

        if (position < state.itemCount - 1 && anchorView.decorBottom < bottom) {
            // The current anchor view isn't full height, and should therefore overlap the footer view
            val footer = addRecycledView(recycler, PageState.Footer, position + 1, childCount, left, top = anchorView.decorBottom)

            positionFooterView(anchorView = anchorView, footerView = footer)
            // The footer must show at least its peek height. If the anchor leaves more of the
            // footer visible than that, the anchor is pushed down until exactly one pixel less
            // than the peek shows, then the footer is placed again.
            val desiredTop = bottom - getPeekHeight(footer)
            if (footer.decorTop < desiredTop) {
                anchorView.offsetTopAndBottom(desiredTop - footer.decorTop + 1)
                positionFooterView(anchorView = anchorView, footerView = footer)
            }
        }

        if (isDebugMode) Timber.d("layoutChildren anchorBottom is ${anchorView.decorBottom}")

        publishAnchorState(state)
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int = when {
        childCount == 0 || state.itemCount == 0 -> {
            // nothing to scroll
            0
        }
        // The last scroll stopped short in this same direction (same sign as dy). Any further drag
        // that way is refused, and a running fling is stopped.
        overscrollDirection?.times(dy)?.let { it > 0 } == true -> {
            if (state.remainingScrollVertical != 0) recyclerView?.stopScroll()

            // Fully scrolled to the opposite edge, let the scroll lock handle this
            0
        }
        dy == 0 -> 0 // 0 scroll is no scroll
        else -> {
            val offset = when {
                // dy is negated here, so offsetAnchorDown receives a positive amount and
                // offsetAnchorUp a negative one. Each rejects the other sign.
                dy < 0 -> offsetAnchorDown(-dy, recycler, clampToAnchor = shouldLockFling)
                else -> offsetAnchorUp(-dy, recycler, itemCount = state.itemCount, clampToAnchor = shouldLockFling)
            }

            findViewByPosition(anchor.position - 1)?.getPagedControl()?.onPageState(PageState.Backing, animate = true)
            findViewByPosition(anchor.position + 1)?.getPagedControl()?.onPageState(PageState.Footer, animate = true)
            findAnchor(anchor.position).getPagedControl()?.onPageState(getAnchorPageState(anchor), animate = true)

            // keep a running average of the scroll velocity, used when settling the scroll
            velocity = (velocity * 3f + (-dy.toFloat() / 16f)) / 4
            // A nonzero leftover means part of dy was not consumed. Its sign records the edge that
            // was hit, for the check above.
            overscrollDirection = (dy + offset).takeIf { it != 0 }

            if (isDebugMode) Timber.d("Scrolled $dy (${velocity} px/ms) ${overscrollDirection?.let { "(overscroll = $it)" } ?: ""}")

            publishAnchorState(state)
            -offset
        }
    }

    /**
     * Moves the anchor down by a positive offset, possibly through several pages, and returns how
     * much was applied. With clampToAnchor the loop runs only once.
     */
    private fun offsetAnchorDown(offset: Int, recycler: RecyclerView.Recycler, clampToAnchor: Boolean): Int {
        if (offset <= 0) throw IllegalStateException("Unable to offset anchor down a negative amount, offset must be positive")

        var nextAnchor = anchor.position
        var nextPeek = anchor.peekHeight
        var currentOffset = offset
        var fullyScrolled = clampToAnchor
        do {
            // move view which is down to the minimum of either:
            // - view is not the bottom: backing bottom
            // - view is the bottom index: view bottom
            var currentAnchorView = findAnchor(nextAnchor)

            val range = getTransitionRange(nextAnchor, nextPeek)
            val change = if (nextAnchor == 0) {
                val clampTo = top
                val maxDisplacement = (currentAnchorView.decorTop + currentOffset).coerceAtMost(clampTo)
                (maxDisplacement - currentAnchorView.decorTop).also {
                    currentAnchorView.offsetTopAndBottom(it)
                    if (maxDisplacement == clampTo) fullyScrolled = true
                }
            } else when {
                // The anchor is above the transition range, so it is first brought to just before
                // the range starts. Paging only begins on a later pass.
                currentAnchorView.decorTop < range.first - 1 -> {
                    val clampTo = range.first - 1
                    val maxDisplacement = (currentAnchorView.decorTop + currentOffset).coerceAtMost(clampTo)
                    (maxDisplacement - currentAnchorView.decorTop).also {
                        currentAnchorView.offsetTopAndBottom(it)
                    }
                }
                else -> {
                    // normal anchor paging
                    val clampTo = range.last + 1
                    val maxDisplacement = (currentAnchorView.decorTop + currentOffset).coerceAtMost(clampTo)
                    (maxDisplacement - currentAnchorView.decorTop).also {
                        currentAnchorView.offsetTopAndBottom(it)

                        // Finished paging the current anchor - decrement the anchor position.
                        if (maxDisplacement == clampTo) {
                            nextAnchor--
                            nextPeek = null
                            currentAnchorView = findViewByPosition(nextAnchor) ?: addRecycledView(recycler, PageState.Active, nextAnchor, 0, left, top)
                        }
                    }
                }
            }

            // Now that the view has been adjusted, try to adjust the footer position
            val footer = findViewByPosition(nextAnchor + 1)
            if (footer != null) {
                positionFooterView(footerView = footer, anchorView = currentAnchorView)

                // Collect the unused view if the footer needs to be removed
                if (footer.decorTop > bottom) {
                    removeAndRecycleView(footer, recycler)
                }
            }

            // Check for position of the paged view, and update the backing page position if necessary.
            if (currentAnchorView.decorTop > this.top) {
                val backingView = findViewByPosition(nextAnchor - 1)
                    ?: addRecycledView(recycler, PageState.Backing, nextAnchor - 1, 0, left, top = top)

                positionBackingView(backingView, anchorPeek = nextPeek)
            }

            currentOffset -= change
        } while (currentOffset > 0 && !fullyScrolled)

        val currentAnchorView = findAnchor(nextAnchor)
        anchor = State(nextAnchor, currentAnchorView.decorTop, nextPeek)
        // This is the amount actually consumed. It can be less than offset when the first item
        // hits the top or when the loop is clamped.
        return offset - currentOffset
    }

    /**
     * Moves the anchor up by a negative offset. The footer is promoted to anchor once the anchor's
     * bottom exactly meets the footer's peek line.
     */
    private fun offsetAnchorUp(offset: Int, recycler: RecyclerView.Recycler, itemCount: Int, clampToAnchor: Boolean): Int {
        if (offset >= 0) throw IllegalStateException("Unable to offset anchor up with a positive value")

        // negative offset, move the anchor up
        var nextAnchor = anchor.position
        var nextPeek = anchor.peekHeight
        var currentOffset = offset
        var fullyScrolled = clampToAnchor
        while (true) {
            // The view after the anchor is the potential footer. If the anchor already rests on the
            // footer's peek, the footer becomes the anchor that is moved.
            var currentAnchorView = findAnchor(nextAnchor)
            var potentialFooterView = when (val footer = findViewByPosition(nextAnchor + 1)) {
                null -> null
                else -> {
                    if (currentAnchorView.decorBottom == bottom - getPeekHeight(footer)) {
                        nextAnchor += 1
                        nextPeek = getPeekHeight(footer)
                        currentAnchorView = footer
                        null
                    } else {
                        footer
                    }
                }
            }

            val range = getTransitionRange(nextAnchor, nextPeek)
            val clampTo = when (nextAnchor) {
                // The last page may scroll only until its bottom meets the parent's bottom, or
                // stop at the top when it is shorter than the parent.
                itemCount - 1 -> {
                    // last position, allow partial scrolls based on the anchor size
                    minOf(top, bottom - currentAnchorView.decorHeight)
                }
                else -> {
                    val pagedView = currentAnchorView.getPagedControl()
                    if (pagedView?.shouldPreventScrollingDown == true) minOf(top, bottom - currentAnchorView.decorHeight) else null
                }
            }

            val change = when {
                // In transition - clamp the maximum value that the anchor can be translated to.
                currentAnchorView.decorTop in range || currentAnchorView.decorTop == range.last + 1 -> {
                    val maxDisplacement = (currentAnchorView.decorTop + currentOffset).coerceAtLeast(range.first - 1)
                    (maxDisplacement - currentAnchorView.decorTop).also {
                        currentAnchorView.offsetTopAndBottom(it)
                        // The anchor has reached the parent's top area, so it no longer rests on
                        // the footer's peek.
                        if (maxDisplacement == range.first - 1) nextPeek = null
                    }
                }
                // Clamp overscrolling based on the caller's preferences
                // via the page controller's "shouldPreventScrollingDown"
                clampTo != null -> {
                    val maxDisplacement = (currentAnchorView.decorTop + currentOffset).coerceAtLeast(clampTo)

                    (maxDisplacement - currentAnchorView.decorTop).also {
                        currentAnchorView.offsetTopAndBottom(it)
                        if (maxDisplacement == clampTo) fullyScrolled = true
                    }
                }
                currentAnchorView.decorBottom + currentOffset > bottom -> {
                    // The anchor's bottom stays below the parent's bottom, so apply the whole offset.
                    currentAnchorView.offsetTopAndBottom(currentOffset)
                    currentOffset
                }
                else -> {
                    // A footer is needed once the anchor's bottom would pass the parent's bottom.
                    // The anchor then stops where the footer shows exactly its peek height.
                    val potentialFooter = potentialFooterView ?: addRecycledView(recycler, PageState.Footer, nextAnchor + 1, childCount, left, bottom)
                    potentialFooterView = potentialFooter

                    val targetTop = (bottom - getPeekHeight(potentialFooter) - currentAnchorView.decorHeight)
                    val maxDisplacement = (currentAnchorView.decorTop + currentOffset).coerceAtLeast(targetTop)
                    (maxDisplacement - currentAnchorView.decorTop).also {
                        currentAnchorView.offsetTopAndBottom(it)
                    }
                }
            }

            potentialFooterView?.let {
                positionFooterView(footerView = it, anchorView = currentAnchorView)
            }
            findViewByPosition(nextAnchor - 1)?.let { backing ->
                if (currentAnchorView.decorTop <= top) {
                    removeAndRecycleView(backing, recycler)
                } else {
                    positionBackingView(backing, anchorPeek = nextPeek)
                }
            }

            currentOffset -= change
            when {
                // adjusted up enough to reset all offset, or fully scrolled
                currentOffset >= 0 -> break
                fullyScrolled -> break
            }
        }

        val anchorView = findAnchor(nextAnchor)
        anchor = State(nextAnchor, anchorView.decorTop, nextPeek)

        return offset - currentOffset
    }

    // Convenience function to handle normalizing logic about paging positions, and return the offset that was applied.
    private fun offsetWithTopLimit(view: View, offset: Int, limit: Int, max: Boolean, onLimit: (remainingOffset: Int) -> Unit): Int {
        val immediateTop = view.decorTop + offset
        val clampTo = if (max) immediateTop.coerceAtMost(limit) else immediateTop.coerceAtLeast(limit)

        val change = clampTo - view.decorTop
        view.offsetTopAndBottom(change)

        if (clampTo == limit) onLimit(offset - change)

        return change
    }

    /**
     * Settle height is 30% of the layout height. For example, 1000 px gives 300.
     */
    private fun getSettleHeight() = (height * 0.3f).toInt()

    private fun getSettleLimit(anchor: State) = when (anchor.peekHeight) {
        null -> top + getSettleHeight()
        else -> bottom - anchor.peekHeight - getSettleHeight()
    }

    private fun getFooterHeight(): Int = 0

    private fun getFooterLimit(anchor: State) = when (val peek = anchor.peekHeight) {
        null -> null
        else -> bottom - peek - getFooterHeight()
    }

    private fun getShadeLimit(anchor: State) = getFooterLimit(anchor) ?: (bottom - getFooterHeight())

    /**
     * This is the range of anchor tops in which a page is considered mid-transition. It starts one
     * pixel below the top and is exclusive of its end: the footer peek line, the parent's bottom
     * for item 0, or the backing page's bottom.
     */
    private fun getTransitionRange(anchorPosition: Int, peekHeight: Int?): IntRange {
        val end = when {
            peekHeight != null -> bottom - peekHeight
            anchorPosition == 0 -> {
                // This is a special case; when the peek height is null, the top is the anchor when the anchor is 0 (and the backing view doesn't exist).
                bottom
            }
            else -> {
                // Bottom is limited by the backing view's bottom.
                val footer = findViewByPosition(anchorPosition - 1)
                footer?.decorBottom?.coerceAtMost(bottom) ?: bottom
            }
        }
        val start = top + 1

        return start until end
    }

    private fun isInTransition(anchor: State) = getTransitionRange(anchor.position, anchor.peekHeight).contains(anchor.top)

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        recyclerView = view
    }

    override fun onDetachedFromWindow(view: RecyclerView?, recycler: RecyclerView.Recycler?) {
        super.onDetachedFromWindow(view, recycler)
        recyclerView = null
    }

    override fun onScrollStateChanged(state: Int) {
        if (isDebugMode) Timber.i("Scroll state changed to ${when (state) {
            SCROLL_STATE_DRAGGING -> "dragging"
            SCROLL_STATE_IDLE -> "idle"
            SCROLL_STATE_SETTLING -> "settle"
            else -> "UNKNOWN STATE"
        }}")

        // A flag that is still locked means no smooth scroll was started, so a user-driven scroll
        // that came to rest mid-transition is snapped into place.
        val isFlinging = shouldLockFling.not()
        // Allow the current snap animation to finish, unblock after it's complete.
        if (state != SCROLL_STATE_SETTLING) {
            shouldLockFling = true
            overscrollDirection = null
            isSettlingToFooter = null
        }
        if (!isFlinging && (state == SCROLL_STATE_SETTLING || state == SCROLL_STATE_IDLE)) {
            getChildAt(0)?.context?.let { context ->
                val transitionRange = getTransitionRange(anchor.position, anchor.peekHeight)
                // A smooth scroll already running is left alone, to avoid restarting the snap.
                if (transitionRange.contains(anchor.top) && isSmoothScrolling.not()) {
                    settleScroll(context, transitionRange)
                }
            }
        }
    }

    /**
     * Unlocks flinging so that scrolls during the snap can move through pages.
     */
    override fun startSmoothScroll(smoothScroller: RecyclerView.SmoothScroller) {
        shouldLockFling = false
        super.startSmoothScroll(smoothScroller)
    }

    /**
     * Class that helps the view scroll to an arbitrary position, without a hard
     * jump to a new position in the list, and allows us to keep scroll logic
     * when moving to a new paged index.
     */
    class SmoothScroller(context: Context, position: Int, val targetTop: Int) : LinearSmoothScroller(context) {
        init {
            targetPosition = position
        }

        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
            return super.calculateSpeedPerPixel(displayMetrics) * 5f // five times slower than the default
        }

        private val layout: PagingLayoutManager?
            get() = layoutManager as? PagingLayoutManager

        override fun calculateDyToMakeVisible(view: View, snapPreference: Int): Int {
            return layout?.takeIf { it.canScrollVertically() }?.let { manager ->
                var change = targetTop - manager.getDecoratedTop(view)

                // Scrolling "up" to a position, so adjust the target top taking the backing view into account.
                if (targetPosition < manager.anchor.position) {
                    val backingRange = manager.getTransitionRange(manager.anchor.position, manager.anchor.peekHeight)
                    change += (backingRange.last + 1) - manager.anchor.top
                }

                change
            } ?: 0
        }

        override fun toString(): String {
            return "<SmoothScroller[${hashCode().toString(16)}] target=$targetPosition@$targetTop>"
        }
    }

    private fun settleScroll(context: Context, transitionRange: IntRange) {
        // Project where the anchor would end up with the current velocity
        val velocityDisplacement = (anchor.top + velocity * 300).toInt()
        val activePosition = transitionRange.valueAt(0.5f)

        val scroller = when {
            when {
                // projected within a page height of the transition end, so check the anchor against the midpoint.
                velocityDisplacement in transitionRange.last - height..transitionRange.last -> anchor.top < activePosition
                // projected outside of that window - can only use the velocity to determine.
                else -> velocityDisplacement < transitionRange.last - height
            } -> {
                // Use the current value of the active position.
                SmoothScroller(context, anchor.position, transitionRange.first - 1)
            }
            else -> {
                // Otherwise the scroll settles onto the backing page. This assumes the backing
                // view is attached.
                SmoothScroller(context, anchor.position - 1, findViewByPosition(anchor.position - 1)!!.decorTop)
            }
        }
        // bail out if the scroller isn't actually going anywhere.
        if (anchor.top != scroller.targetTop || anchor.position != scroller.targetPosition) {
            if (isDebugMode) Timber.i("Starting $scroller(${anchor.top} @ ${velocity} px/ms in [ ${transitionRange.valueAt(0.3f)} | ${transitionRange.valueAt(0.5f)} | ${transitionRange.valueAt(
                0.7f
            )} ])")
            // Read by getAnchorPageState to report toFooter while the snap is running.
            isSettlingToFooter = scroller.targetPosition < anchor.position
            startSmoothScroll(scroller)
        }
    }

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        if (position in 0 until state.itemCount) {
            startSmoothScroll(SmoothScroller(recyclerView.context, position, top)) // the top is where this view will be displayed
        } else {
            Timber.w("Ignoring attempt to smooth scroll to position $position (!in 0 until ${state.itemCount})")
        }
    }

    override fun scrollToPosition(position: Int) {
        // A jump resets the anchor to a top of 0 with no peek and relies on the next layout to
        // normalize it.
        anchor = State(position, top = 0, peekHeight = null)
        requestLayout()
    }

    override fun computeScrollVectorForPosition(targetPosition: Int): PointF = PointF(
        0f, when (targetPosition) {
            // For the anchor, the vector is its top offset. Other targets only give the direction
            // through the sign of the position difference.
            anchor.position -> findViewByPosition(anchor.position)!!.decorTop
            else -> targetPosition - anchor.position
        }.toFloat()
    )

    override fun canScrollHorizontally() = false
    override fun canScrollVertically() = true

    override fun supportsPredictiveItemAnimations() = false

    override fun collectAdjacentPrefetchPositions(dx: Int, dy: Int, state: RecyclerView.State, layoutPrefetchRegistry: RecyclerView.LayoutManager.LayoutPrefetchRegistry) {
        val anchorView = findViewByPosition(anchor.position)
        if (childCount == 0 || dy == 0 || anchorView == null) return

        val displacement = anchorView.decorTop - dy

        val nextView = displacement + anchorView.decorHeight
        val (position, pixels) = when {
            dy < 0 -> anchor.position - 1 to top - displacement
            else -> anchor.position + 1 to nextView - bottom
        }

        if (position in 0 until state.itemCount) {
            // Prefetch is requested with the distance minus a quarter of the height, floored at 0.
            // Example: 600 px away in an 800 px layout gives 400.
            layoutPrefetchRegistry.addPosition(position, (pixels - (height / 4)).coerceAtLeast(0))
        }
    }

    override fun onSaveInstanceState(): Parcelable = anchor

    override fun onRestoreInstanceState(state: Parcelable?) {
        super.onRestoreInstanceState(state)
        anchor = (state as? State) ?: State.DEFAULT
    }

    override fun generateDefaultLayoutParams() = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)

    private val left get() = paddingLeft
    private val top get() = paddingTop
    private val right get() = width - paddingRight
    private val bottom get() = height - paddingBottom

    private val View.decorTop: Int
        get() = getDecoratedTop(this)

    private val View.decorBottom: Int
        get() = getDecoratedBottom(this)

    private val View.decorHeight: Int
        get() = getDecoratedMeasuredHeight(this)

    private val View.decorWidth: Int
        get() = getDecoratedMeasuredWidth(this)

    private val allViews: List<View?> get() = (0 until childCount).map { getChildAt(it) }

    private fun View.getPagedControl(): PageController? = this as? PageController ?: getTag(R.id.paging_layout_header) as? PageController

    private fun getPeekHeight(view: View): Int {
        val peekHeight = view.getPagedControl()?.peekHeight ?: defaultPeekHeight
        // A peek height of zero or less throws, including one from defaultPeekHeight.
        if (peekHeight <= 0) throw IllegalStateException("Peek height from ${view.logBounds()} is invalid ($peekHeight) - must be > 0 or null")
        return peekHeight
    }

    private fun getViewLogString(view: View?) = when (view) {
        null -> "[no view]"
        else -> {
            val position = getPosition(view)
            "<[${position}] ${view::class.java.simpleName}@${"%08x".format(view.hashCode())} ${view.decorTop} - ${view.decorBottom} (${view.resName()})>"
        }
    }

    private fun findAnchor(anchorPosition: Int): View = findViewByPosition(anchorPosition) ?: run {
        Timber.w("Failed to find anchor for position $anchorPosition .. current state is $anchor")
        Timber.w("attached views are: \n- ${allViews.asSequence().map(::getViewLogString).joinToString(separator = "\n- ")}")
        throw IllegalStateException("crashing because anchor position isn't tracking an attached view")
    }

    // Distance the paged view needs to be pushed down given the view dimensions and peek height
    private fun getPagedPadding(view: View, nextPeekHeight: Int) = (bottom - top - (view.decorHeight + nextPeekHeight)).coerceAtLeast(0)

    private fun positionBackingView(backingView: View, anchorPeek: Int?) {
        val backingTop = when (anchorPeek) {
            null -> top
            else -> {
                // With a peek, the backing page is laid out so its bottom sits at the peek line
                // minus its padding.
                val base = bottom - anchorPeek
                val padding = getPagedPadding(backingView, anchorPeek)
                base - padding - backingView.decorHeight
            }
        }

        backingView.offsetTopAndBottom(backingTop - backingView.decorTop)
    }

    private fun positionFooterView(footerView: View, anchorView: View) {
        val peek = getPeekHeight(footerView)

        val paddingForPeek = getPagedPadding(anchorView, peek)
        val targetTop = anchorView.decorBottom + paddingForPeek

        footerView.offsetTopAndBottom(targetTop - footerView.decorTop)
    }

    private fun addRecycledView(
        recycler: RecyclerView.Recycler,
        pageState: PageState,
        position: Int,
        index: Int,
        left: Int,
        top: Int? = null,
        bottom: Int? = null
    ): View {
        val view = recycler.getViewForPosition(position)
        // The controller is told its state before the view is attached and measured.
        view.getPagedControl()?.onPageState(pageState, animate = false)
        addView(view, index)

        measureChildWithMargins(view, 0, 0)
        val (finalTop, finalBottom) = when {
            top != null -> top to top + getDecoratedMeasuredHeight(view)
            bottom != null -> bottom - getDecoratedMeasuredHeight(view) to bottom
            else -> throw IllegalStateException("addRecycledView requires either a top or bottom to layout view")
        }
        layoutDecoratedWithMargins(view, left, finalTop, left + getDecoratedMeasuredWidth(view), finalBottom)

        return view
    }

    private fun getAnchorPageState(anchor: State): PageState = when {
        isInTransition(anchor) -> {
            val footerPosition = getFooterLimit(anchor)
            val toFooter = when {
                footerPosition == null -> false
                else -> anchor.top > footerPosition || isSettlingToFooter == true
            }
            PageState.Transitioning(anchor.top, getTransitionRange(anchor.position, anchor.peekHeight).last, toFooter)
        }
        else -> PageState.Active
    }

    private fun publishAnchorState(state: RecyclerView.State) {
        var active: Int
        val inTransition = isInTransition(anchor)
        active = when {
            state.itemCount == 0 -> -1
            // The active position changes only when the anchor is out of transition.
            // Mid-transition it keeps its previous value.
            inTransition.not() -> anchor.position
            else -> activePosition
        }

        val didChangeActiveState = active != activePosition
        activePosition = active

        when {
            inTransition -> {
                ScrimItemDecoration.setScrim(state, anchor.position - 1, anchor.peekHeight != null)
            }
            else -> {
                ScrimItemDecoration.clearScrim(state)
            }
        }

        if (isDebugMode) {
            if (didChangeActiveState) Timber.i("Updating active position to $active")

            val footer = findViewByPosition(anchor.position + 1)
            Timber.v(
                """
      Publish: $anchor | velocity $velocity | layout $top - $bottom (height $height) | Views $childCount
      [active $activePosition | lock $shouldLockFling | over $overscrollDirection | state ${getAnchorPageState(anchor)}]
      - backing: ${findViewByPosition(anchor.position - 1)?.logBounds()}
      - anchor : ${findAnchor(anchor.position).logBounds()}
      - footer : ${footer?.logBounds()}${if (footer == null) " " else " (peek = ${getPeekHeight(footer)})"}
      """.trimIndent()
            )
        }

        // Layout must never keep more than the backing, anchor and footer pages; more than three
        // children throws.
        if (childCount > 3) {
            throw IllegalStateException(
                """
        View leak... too many attached views ($childCount) attached views are:
        - ${allViews.asSequence().map(::getViewLogString).joinToString(separator = "\n -")}
        """.trimIndent()
            )
        }
    }
}
