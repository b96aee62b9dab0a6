/*
 * Lays out a title, a description and an optional graphic as one column, centered both ways, with
 * the graphic on top. The constructor inflates the title and description and fills their text from
 * styled attributes, and setText can replace it later. onMeasure decides whether the graphic fits
 * and stores the column height in contentHeight. onLayout reads that value to center the column
 * vertically, then stacks each child below the previous one through the View.layout helper, using
 * its margins.
 */
package com.obdaro.android.mln.app.onboarding

import android.content.Context
import android.support.annotation.StringRes
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obdaro.android.mln.R
import com.ixrotor.android.mln.kotlin.extensions.Measure
import com.ixrotor.android.mln.kotlin.extensions.allViews
import com.ixrotor.android.mln.kotlin.extensions.bottom
import com.ixrotor.android.mln.kotlin.extensions.height
import com.ixrotor.android.mln.kotlin.extensions.margins
import com.ixrotor.android.mln.kotlin.extensions.styledAttributes
import com.ixrotor.android.mln.kotlin.extensions.top
import com.ixrotor.android.mln.kotlin.extensions.width
import com.ixrotor.android.mln.views.utils.MeasureUtils

class OnboardingView : ViewGroup {
  private val titleView: TextView
  private val descriptionView: TextView
  /**
   * Unclamped column height from the last onMeasure; onLayout relies on it, so layout must follow
   * a measure pass.
   */
  private var contentHeight: Int = 0

  /**
   * The graphic is whichever child allViews yields first besides the title and description; with
   * no such child, the view shows text only.
   */
  private fun getGraphicView() = allViews().filterNot { it == titleView || it == descriptionView }.firstOrNull()

  fun setText(@StringRes title: Int, @StringRes description: Int) {
    titleView.text = context.getString(title)
    descriptionView.text = context.getString(description)
  }

  /**
   * Both the title and the description must exist in the inflated layout, or construction throws.
   */
  @JvmOverloads
  constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
    LayoutInflater.from(context).inflate(R.layout.view_onboarding_layout, this, true)
    titleView = findViewById<View>(R.id.title) as? TextView ?: throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(R.id
        .title)} and type ${TextView::class.java.simpleName}")
    descriptionView = findViewById<View>(R.id.description) as? TextView ?: throw IllegalStateException("Unable to find view with id ${resources
        .getResourceEntryName(R.id.description)} and type ${TextView::class.java.simpleName}")
    // styleable indices: 1 is the title, 0 the description
    attrs.styledAttributes(context, R.styleable.OnboardingView) {
      titleView.text = getString(1)
      descriptionView.text = getString(0)
    }
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val mode = with(Measure) { heightMeasureSpec.mode }
    val heightSize = with(Measure) { heightMeasureSpec.size }

    measureChild(titleView, widthMeasureSpec, heightMeasureSpec)
    measureChild(descriptionView, widthMeasureSpec, heightMeasureSpec)

    // The text block is as wide as the wider of the two text views and as tall as both, margins
    // included.
    var desiredWidth = Math.max(titleView.measuredWidth, descriptionView.measuredWidth)
    var desiredHeight = titleView.measuredHeight + titleView.margins.height + descriptionView.measuredHeight + descriptionView.margins.height
    var graphicView = getGraphicView()

    graphicView?.run {
      measureChild(this, widthMeasureSpec, heightMeasureSpec)
      val graphicHeight = measuredHeight + margins.height
      // hide the graphic when the height is bounded and it doesn't fit
      if (mode != MeasureSpec.UNSPECIFIED && desiredHeight + graphicHeight > heightSize)
        visibility = View.GONE
      else {
        desiredHeight = desiredHeight + graphicHeight + margins.height
        desiredWidth = Math.max(desiredWidth, measuredWidth)
        visibility = View.VISIBLE
      }
    }

    // Without a visible graphic the title's top margin is left out, so the text block is not
    // pushed down.
    if (graphicView?.visibility != View.VISIBLE)
      desiredHeight -= titleView.margins.top

    // contentHeight keeps the unclamped value, while the measured size is clamped to the specs.
    setMeasuredDimension(MeasureUtils.clampToSpec(desiredWidth, widthMeasureSpec), MeasureUtils.clampToSpec(desiredHeight, heightMeasureSpec))
    contentHeight = desiredHeight
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    // Worked example: measured height 400, no padding, a hidden graphic, a title top margin of 16
    // and a contentHeight of 134 give a startingY of 133.
    var startingY = ((measuredHeight - paddingTop - paddingBottom) - contentHeight) / 2
    var graphicView = getGraphicView()
    // Only a visible graphic is laid out. Otherwise startingY moves up by the title's top margin,
    // and the title's own margin brings it back. In the example, 133 becomes 117 and the title top
    // lands at 133.
    with(if (graphicView != null && graphicView.visibility == View.VISIBLE) graphicView else null) {
      startingY = if (this != null)
        layout(startingY)
      else
        startingY - titleView.margins.top
    }

    startingY = with(titleView) { layout(startingY) }
    with(descriptionView) { layout(startingY) }
  }

  // places the view horizontally centered at startY and returns the y below it
  private fun View.layout(startY: Int): Int {
    val top = startY + margins.top
    // Centers the child horizontally within this view's measured width after subtracting its left
    // and right margins.
    val left = (this@OnboardingView.measuredWidth - measuredWidth - margins.width) / 2
    layout(left, top, left + measuredWidth, top + measuredHeight)
    return (top + measuredHeight) + margins.bottom
  }

  /**
   * Children get MarginLayoutParams, so each child carries the margins that measuring and layout
   * add around it.
   */
  override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

  override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams {
    return MarginLayoutParams(context, attrs)
  }

  override fun generateLayoutParams(p: LayoutParams?): LayoutParams {
    return MarginLayoutParams(p)
  }
}
