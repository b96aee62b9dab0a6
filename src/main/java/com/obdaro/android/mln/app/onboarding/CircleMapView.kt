/*
 * Clips a Google MapView to the largest ellipse that fits its bounds, which is a circle when the
 * view is square. The clip path is rebuilt on each layout and applied while the children draw.
 * Afterwards, two of the map's inner layers are drawn again without the clip.
 */
package com.obdaro.android.mln.app.onboarding

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapView

/**
 * A MapView that is clipped into a circle.
 */
internal class CircleMapView : MapView {
  private val roundPath = Path()
  private val rect = RectF()

  constructor(context: Context) :
      this(context, GoogleMapOptions())

  constructor(context: Context, options: GoogleMapOptions) : super(context, options)

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    rect.set(0f, 0f, width.toFloat(), height.toFloat())
    roundPath.apply {
      reset()
      // Radii of half the width and half the height turn the rounded rect into an ellipse: a
      // 200×200 view gets radii 100 and 100, a full circle, while 300×200 gives an oval.
      addRoundRect(rect, width / 2f, height / 2f, Path.Direction.CW)
    }
  }

  override fun dispatchDraw(canvas: Canvas) {
    val saveState = canvas.save()
    canvas.clipPath(roundPath)
    super.dispatchDraw(canvas)
    // Restoring to the saved count removes the clip, so anything drawn after this point covers the
    // whole view.
    canvas.restoreToCount(saveState)
    // Draw the map's overlay layers again without the circular clip
    val parent = getChildAt(0) as? FrameLayout
    parent?.apply {
      (getChildAt(1) as? RelativeLayout)?.draw(canvas)
      (getChildAt(2) as? RelativeLayout)?.draw(canvas)
    }
  }
}
