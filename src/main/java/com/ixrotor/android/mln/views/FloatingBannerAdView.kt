/*
 * Hosts at most one banner ad child at a fixed 320x50 dp slot, draws a rounded translucent
 * background behind it, and can draw the ad's debug ID as a chip over it. Show and hide decisions
 * belong to FloatingAdBehavior: setAd, clearAd, isHidden and recheckDodge all call
 * refreshVisibility, which reads shouldShow and reports back through onShowingChanged. The
 * behavior is built once in init and handed to a CoordinatorLayout parent through getBehavior. The
 * debug text is rebuilt whenever the ad changes, and it waits for a first layout if the view has
 * no measured width yet.
 */
package com.ixrotor.android.mln.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.support.annotation.Dimension
import android.support.design.widget.CoordinatorLayout
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.ColorUtils
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import com.ixrotor.android.mln.kotlin.extensions.Measure
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.kotlin.extensions.changeWatcher
import com.ixrotor.android.mln.kotlin.extensions.density
import com.ixrotor.android.mln.kotlin.extensions.dp
import com.ixrotor.android.mln.kotlin.extensions.padding
import com.ixrotor.android.mln.views.behavior.FloatingAdBehavior
import com.ixrotor.android.mln.views.utils.ChipTextSpan

class FloatingBannerAdView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet?=null
) : ViewGroup(context, attrs), FloatingAdBehavior.Control, CoordinatorLayout.AttachedBehavior {

  /**
   * These are used as pixel sizes, and the child is always measured and laid out at exactly this
   * slot size, whatever the parent allows.
   */
  private val adWidth = context.dp(320)
  private val adHeight = context.dp(50)

  private val bgPaint = Paint().apply {
    // White at 90% alpha gives (255*0.9).toInt() = 229, the same light color that isDarkMode
    // restores.
    color = ColorUtils.setAlphaComponent(Color.WHITE, (255*0.9).toInt())
  }
  private val textPaint: TextPaint = TextPaint().apply {
    isAntiAlias = true
    textSize = 16 * context.density
  }
  /**
   * Stays null until generateDebugText can lay out the ID, and dispatchDraw skips the overlay
   * while it is null.
   */
  private var debugTextLayout: StaticLayout? = null
  /**
   * Holds the pending one-shot listener so the next regeneration can remove it before adding
   * another.
   */
  private var layoutListener: View.OnLayoutChangeListener? = null

  private var debugId: String? = null

  private val bgOutlineProvider = RoundOutlineProvider(3f * context.density)
  private val behaviorControl: CoordinatorLayout.Behavior<*>

  interface OnShowingChangedListener {
    fun onShowingChanged(adView: FloatingBannerAdView, isShowing: Boolean)
  }

  var listener: OnShowingChangedListener? by WeakRef(null)

  /**
   * The radius lives in the outline provider, so the outline and the background drawn in
   * dispatchDraw share one value.
   */
  @get:Dimension
  var borderRadius: Float
  get() = bgOutlineProvider.radius
    set(@Dimension value) { bgOutlineProvider.radius = value }

  var debug: Boolean by changeWatcher(false) { _, _ ->
    invalidate()
  }
  @Dimension var debugTextPad = 1f * context.density

  /**
   * Swaps the background paint color, then redraws so the change shows at once.
   */
  var isDarkMode by changeWatcher(false) { _, new ->
    bgPaint.color = if (new) {
      Color.parseColor("#B2454545")
    } else {
      Color.parseColor("#E5FFFFFF")
    }
    invalidate()
  }

  /**
   * Hiding does not touch visibility here; it asks the behavior to re-read shouldShow.
   */
  var isHidden by changeWatcher(false) { _, _ ->
    FloatingAdBehavior.refreshVisibility(this)
  }

  private val adView: View? get() = getChildAt( 0 )

  init {
    outlineProvider = bgOutlineProvider

    behaviorControl = FloatingAdBehavior(context).apply {
      // Uses the full display width, because this view has no measured width yet during init.
      val viewWidth = resources.displayMetrics.let { it.widthPixels }

      if (viewWidth < dp(360)) {
        floatMargin = 0
      }

      // On screens barely wider than the ad, center it with equal padding on each side.
      if (viewWidth <= dp(330)) {
        // If dp(320) yields 640 and the display is 650 px wide, the padding is (650-640)/2 = 5 on
        // each side; coerceAtLeast keeps narrower displays at 0.
        val horizPad = ((viewWidth - dp(320)) / 2).coerceAtLeast(0)
        padding(horizPad, right = horizPad, bottom = 0)
      }
    }

    // In the layout editor, a magenta placeholder and a sample ID let the preview show both the
    // slot and the debug chip.
    if (isInEditMode) {
      debug = true
      debugId = "LayoutPreview/SampleID"
      addView(View(context).apply {
        setBackgroundColor(Color.MAGENTA)
      })
      generateDebugText()
    }
  }

  /** Sets the banner ad view and associated debugging ID. */
  fun setAd(adView: View, debugId: String) {
    // debugId must be set before generateDebugText reads it, and removeAllViews keeps the
    // single-child rule that onMeasure enforces.
    this.debugId = debugId
    removeAllViews()
    addView(adView)
    generateDebugText()
    FloatingAdBehavior.refreshVisibility(this)
  }

  fun clearAd() {
    // With debugId null, generateDebugText drops the old layout and any pending listener, then
    // returns.
    debugId = null
    removeAllViews()
    generateDebugText()
    FloatingAdBehavior.refreshVisibility(this)
  }

  fun recheckDodge() = FloatingAdBehavior.refreshVisibility(this)

  /**
   * Determines whether the view is currently moved to dodge content. If no behavior is attached,
   * always returns false.
   */
  fun isDodging(): Boolean {
    // The comparison to true turns a missing behavior into false.
    return FloatingAdBehavior.getBehavior(this)?.isDodging == true
  }

  // Begin FloatingAdBehavior.Control methods -------------------------------------------------- //

  override fun getBehavior() = behaviorControl
  override val shouldShow get() =
    !isHidden && adView != null
  override fun onShowingChanged(isShowing: Boolean) {
    // Only showing forces VISIBLE here; hiding is left to the behavior, while the listener hears
    // about both.
    if (isShowing && visibility != VISIBLE) {
      visibility = VISIBLE
    }
    listener?.onShowingChanged(this, isShowing)
  }

  // Begin View overrides ---------------------------------------------------------------------- //

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    if (childCount > 1) {
      throw IllegalStateException("FloatingBannerAdView should only support a single ad view")
    }

    adView?.measure(
      View.MeasureSpec.makeMeasureSpec(adWidth, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(adHeight, View.MeasureSpec.EXACTLY)
    )

    // The wanted size is the padding plus the ad slot, bounded by each parent spec through
    // Measure.clamp.
    setMeasuredDimension(
      with(Measure) { widthMeasureSpec.clamp(paddingLeft + adWidth + paddingRight) },
      with(Measure) { heightMeasureSpec.clamp(paddingTop + adHeight + paddingBottom) }
    )
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    // The given bounds are ignored, so any extra space falls to the right and below the slot.
    adView?.layout(
      paddingLeft, paddingTop,
      paddingLeft + adWidth, paddingTop + adHeight
    )
  }

  override fun dispatchDraw(canvas: Canvas) {
    val isVisible = visibility == VISIBLE

    if (isVisible) {
      // The background is drawn before the children, so the ad paints over it.
      canvas.drawRoundRect(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat(), borderRadius, borderRadius, bgPaint)
    }

    super.dispatchDraw(canvas)

    val debugText = debugTextLayout
    val adView = adView
    // The overlay is drawn after the children and inset by debugTextPad from the ad's corner;
    // restoreToCount undoes the translate.
    if (isVisible && debug && debugText != null && adView != null) {
      val state = canvas.save()
      canvas.translate(adView.left + debugTextPad, adView.top + debugTextPad)
      debugTextLayout?.draw(canvas)
      canvas.restoreToCount(state)
    }
  }

  private fun generateDebugText() {
    // An old listener is removed first, so repeated calls never stack listeners.
    layoutListener?.let { removeOnLayoutChangeListener(it) }
    layoutListener = null

    debugTextLayout = null
    val debugId = debugId ?: return

    // Without a measured width the text can't be laid out yet, so retry after the next layout.
    if (measuredWidth <= 0) {
      val listener = object: OnLayoutChangeListener {
        override fun onLayoutChange(view: View?, p1: Int, p2: Int, p3: Int, p4: Int, p5: Int, p6: Int, p7: Int, p8: Int) {
          // The listener removes itself before regenerating; if the width is still 0, the next
          // call registers a fresh one.
          removeOnLayoutChangeListener(this)
          generateDebugText()
        }
      }
      addOnLayoutChangeListener(listener)
      layoutListener = listener
    } else {
      val debugLines = SpannableString(debugId).apply {
        val radius = 3f * context.density
        setSpan(ChipTextSpan(
          radius = radius,
          pad = radius,
          textColor = ContextCompat.getColor(context, R.color.debug_ad_color_fg),
          backgroundColor = ContextCompat.getColor(context, R.color.banner_ad_debug_bg)
        ), 0, debugId.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      }
      // The text wraps at this view's full measured width, padding included.
      debugTextLayout = StaticLayout(
        debugLines, textPaint, this.measuredWidth,
        Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false
      )
      invalidate()
    }
  }

  // Helper classes ---------------------------------------------------------------------------- //

  private class RoundOutlineProvider(var radius: Float): ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
      // Uses the measured size, matching the background rectangle drawn in dispatchDraw.
      outline.setRoundRect(0,  0, view.measuredWidth, view.measuredHeight, radius)
    }
  }

}
