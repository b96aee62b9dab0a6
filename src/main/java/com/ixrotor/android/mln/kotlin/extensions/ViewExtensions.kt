package com.ixrotor.android.mln.kotlin.extensions

import android.content.Context
import android.content.res.Resources
import android.graphics.Point
import android.support.annotation.IdRes
import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.ViewTreeObserver

fun <T : ViewGroup> T.allViews(): Sequence<View> {

    // Walks only direct children, in index order, and does not descend into nested groups.
    class AllViewsIterator(val viewGroup: ViewGroup) : Iterator<View> {
        var i: Int = -1

        /**
         * Reads childCount on every call, so children added or removed during iteration change
         * what is visited.
         */
        override fun hasNext(): Boolean = (i + 1) < viewGroup.childCount

        override fun next(): View {
            i += 1
            return viewGroup.getChildAt(i)
        }
    }

    return AllViewsIterator(this).asSequence()
}

// Helper functions for findByID in local view

inline fun <reified RESULT : View> View.findView(@IdRes id: Int): RESULT {
    val result = findViewById(id) as? RESULT
    if (result == null) {
        // getResourceEntryName throws Resources.NotFoundException for ids with no resource entry.
        // That replaces the IllegalStateException below.
        val resName = resources.getResourceEntryName(id)
        throw IllegalStateException("Unable to find view with id $resName and type ${RESULT::class.java.simpleName}")
    }
    return result
}

inline fun <reified RESULT : View> View.findView(@IdRes id: Int, body: (RESULT) -> Unit): RESULT {
    val result = findViewById(id) as? RESULT
    if (result == null) {
        val resName = resources.getResourceEntryName(id)
        throw IllegalStateException("Unable to find view with id $resName and type ${RESULT::class.java.simpleName}")
    }
    body(result)
    return result
}

inline fun <T : View, reified RESULT : View> T.findViewList(@IdRes vararg idList: Int): List<RESULT> = idList.run {
    map {
        val viewRes = findViewById<View>(it)
        // The cast also fails when the view exists but has another type. The message cannot tell
        // absent apart from mistyped.
        viewRes as? RESULT ?: throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(it)} and type ${RESULT::class.java.simpleName}")
    }
}

inline fun <T : View, reified RESULT : View> T.findViewList(@IdRes vararg idList: Int, body: (RESULT) -> Unit): List<RESULT> = idList.run {
    map {
        val viewRes = findViewById<View>(it)
        viewRes as? RESULT ?: throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(it)} and type ${RESULT::class.java.simpleName}")
    }.onEach(body)
}

/**
 * Run [action] on the UI thread after [start] (or [delayMillis] if [start] is null), then if [action] returns `true`
 * re-run [action] on the UI thread after [delayMillis] and repeat. Stop re-running if [action] returns `false`.
 *
 * @param delayMillis the time delay before [action] is re-run
 * @param start an optional value to use before first run of [action] kickstarts the loop
 * @param action the code to run every delay while view exists
 * @return a reference to the runnable that can be cancelled through `container.removeCallbacks`
 */
inline fun <T : View> T.postLoop(delayMillis: Long, start: Long? = null, noinline action: T.() -> Boolean): Runnable {
    val runnableAction = object : Runnable {
        override fun run() {
            if (action())
                // Re-posts the same instance, so the returned Runnable stays valid for
                // removeCallbacks for the whole loop.
                this@postLoop.postDelayed(this, delayMillis)
        }
    }

    // A start of 0 still goes through postDelayed and runs on a later message, never
    // synchronously.
    val startDelay = start ?: delayMillis

    postDelayed(runnableAction, startDelay)
    return runnableAction
}

val RecyclerView.ViewHolder.context: Context
    get() = itemView.context

fun <T : View> T.postClosure(delayMillis: Long = 0, action: T.() -> Unit): Runnable {
    val runnableAction = Runnable { action() }
    // A zero or negative delay falls back to post, so it runs on the next message.
    if (delayMillis > 0) {
        postDelayed(runnableAction, delayMillis)
    } else {
        post(runnableAction)
    }

    return runnableAction
}

/*
* Run body on the next layout pass of this view.
* Automatically removes listener.
 */
inline fun <VIEW: View> VIEW.onNextLayout(crossinline body: VIEW.() -> Unit): View.OnLayoutChangeListener {
    val listener = object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // Removed before body runs, so a layout triggered inside body does not call it again.
            removeOnLayoutChangeListener(this)
            body()
        }
    }

    addOnLayoutChangeListener(listener)

    return listener
}

/**
 * Unlike onNextLayout, this listener is never removed here. The caller must remove it with the
 * returned reference, or it fires on every global layout.
 */
inline fun <VIEW : View> VIEW.addGlobalLayoutListener(crossinline listener: VIEW.() -> Unit): ViewTreeObserver.OnGlobalLayoutListener {
    val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            listener()
        }
    }

    viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

    return layoutListener
}

fun <V : View?> V.resName() = try {
    // An id with no resource entry, including View.NO_ID, gives null here, and it is rendered as
    // the text "null".
    this?.run { resources.getResourceName(id) }
}
catch (nf: Resources.NotFoundException) { null } ?: "null"

/**
 * A null view is shown as [null@00000000 (null)].
 */
fun <V : View?> V.logName() = "[${(this as View?)?.javaClass?.simpleName}@${String.format("%08x", if (this != null) this.hashCode() else 0)} (${if (this != null) resName() else null})]"

/**
 * Returns value unchanged so the call can be chained. binder runs only when value is non-null.
 */
inline fun <V : View, P> V.bindOrHide(value: P?, invisible: Boolean = false, noinline binder: (V.(P) -> Unit)? = null): P? = value.also {
    when (value) {
        null -> visibility = if (invisible) View.INVISIBLE else View.GONE
        else -> {
            visibility = View.VISIBLE
            binder?.invoke(this, value)
        }
    }
}

// Lays the view out at topLeft (plus margins) and advances topLeft past the view and its margins
fun <V: View> V.placeView(topLeft: Point): Point {
    // Missing margin params count as zero margins through the nullable getters below. Example:
    // topLeft (10,0), left margin 4, top margin 2, measured 100x50 lays out at (14,2)-(114,52).
    val pointLT = Point(topLeft.x + margins.left, topLeft.y + margins.top)
    val pointRB = Point(pointLT.x + measuredWidth, pointLT.y + measuredHeight)
    layout(pointLT.x, pointLT.y, pointRB.x, pointRB.y)
    // Advances both x and y, so a caller stacking views must reset one axis itself. In the example
    // topLeft becomes (114,52) when right and bottom margins are zero.
    topLeft.offset(margins.width + measuredWidth, margins.height + measuredHeight)
    return topLeft
}

/**
 * Check if view visibility is equal to [View.VISIBLE]
 *
 * @receiver the view to check
 * @return `true` if view visibility is equal to [View.VISIBLE]
 */
fun <V: View> V.isVisible() = visibility == View.VISIBLE

/**
 * Check if view visibility is not equal to [View.GONE]
 *
 * @receiver the view to check
 * @return `true` if view visibility is not equal to [View.GONE]
 */
fun <V: View> V.isNotGone() = visibility != View.GONE

/**
 * Check if view visibility is equal to [View.GONE]
 *
 * @receiver the view to check
 * @return `true` if view visibility is equal to [View.GONE]
 */
fun <V: View> V.isGone() = visibility == View.GONE

fun CharSequence.setSpan(span: Any, flags: Int = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) =
    SpannableString(this).also { it.setSpan(span, 0, length, flags) }

fun View.dp(dpSize: Int): Int {
    val scale: Float = context.resources.displayMetrics.density
    // Truncates toward zero. Example: 3dp at density 1.5 is 4.5, which becomes 4.
    return (dpSize * scale).toInt()
}

fun View.dpFloat(dpSize: Int): Float {
    val scale: Float = context.resources.displayMetrics.density
    return dpSize * scale
}

fun View.setSize(width: Int? = null, height: Int? = null) {
    layoutParams = layoutParams?.apply {
        this.width = width ?: this.width
        this.height = height ?: this.height
    } ?: ViewGroup.LayoutParams(width ?: ViewGroup.LayoutParams.MATCH_PARENT, height ?: ViewGroup.LayoutParams.MATCH_PARENT)
}

fun View.padding(
    left: Int? = null,
    top: Int? = null,
    right: Int? = null,
    bottom: Int? = null
) {
    setPadding(left ?: paddingLeft, top ?: paddingTop, right ?: paddingRight, bottom ?: paddingBottom)
}

val View.margins: MarginLayoutParams?
    get() = layoutParams as? MarginLayoutParams

fun View.setMargins(defaultWidth: Int? = null, defaultHeight: Int? = null, config: MarginLayoutParams.() -> Unit) {
    val lp = layoutParams as? MarginLayoutParams
        ?: (layoutParams?.run { MarginLayoutParams(this) })
        ?: MarginLayoutParams(
            defaultWidth ?: ViewGroup.LayoutParams.MATCH_PARENT,
            defaultHeight ?: ViewGroup.LayoutParams.MATCH_PARENT
        )

    lp.config()
    // Reassigning layoutParams requests a new layout even when lp is the same object that was
    // edited in place.
    layoutParams = lp
}

val MarginLayoutParams?.left: Int
    get() = this?.run { leftMargin } ?: 0
val MarginLayoutParams?.top: Int
    get() = this?.run { topMargin } ?: 0
val MarginLayoutParams?.right: Int
    get() = this?.run { rightMargin } ?: 0
val MarginLayoutParams?.bottom: Int
    get() = this?.run { bottomMargin } ?: 0
val MarginLayoutParams?.width: Int
    get() = left + right
val MarginLayoutParams?.height: Int
    get() = bottom + top

fun ViewGroup.inflate(@LayoutRes layout: Int, attach: Boolean = true): View =
        LayoutInflater.from(context).inflate(layout, this, attach)

val Context.density: Float
    get() = resources.displayMetrics.density

val Context.orientation: Int
    get() = resources.configuration.orientation
