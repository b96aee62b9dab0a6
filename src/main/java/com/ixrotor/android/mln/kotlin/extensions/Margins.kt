package com.ixrotor.android.mln.kotlin.extensions

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

/** the view's layout margins as a Rect (all zero without margin layout params) */
fun View.getMargins(): Rect = (layoutParams as? ViewGroup.MarginLayoutParams)
        ?.let { Rect(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin) } ?: Rect()

/**
 * Reads the top margin alone, beside the getHeight and getWidth sums.
 */
fun Rect.getTop(): Int = top

/** the two vertical margins together */
fun Rect.getHeight(): Int = top + bottom

/** the two horizontal margins together */
fun Rect.getWidth(): Int = left + right

/**
 * Pixels per dp: 1.0 on mdpi and 2.0 on xhdpi, so 16dp is 32px on xhdpi.
 */
fun Context.getDensity(): Float = resources.displayMetrics.density

/** the orientation the screen is shown in, as Configuration.ORIENTATION_* */
fun Context.getOrientation(): Int = resources.configuration.orientation
