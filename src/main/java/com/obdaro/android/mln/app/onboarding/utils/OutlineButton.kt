/*
 * Button with an outline drawable as its background that can tint both its text and that
 * background to one color.
 */
package com.obdaro.android.mln.app.onboarding.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.support.annotation.ColorInt
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet

import com.obdaro.android.mln.R

class OutlineButton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : AppCompatButton(context, attrs) {
    init {
        background = ContextCompat.getDrawable(
                context,
                R.drawable.outline_button_background
        )
    }

    fun setColor(@ColorInt color: Int) {
        setTextColor(color)

        val background = background

        // On Lollipop and later with a ripple background, both the ripple color and the layer with
        // id outline are tinted. SRC_IN keeps each pixel's alpha but replaces its color with the
        // given one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && background is RippleDrawable) {
            val ripple = background as RippleDrawable

            ripple.setColor(ColorStateList.valueOf(color))
            ripple.findDrawableByLayerId(R.id.outline).colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        } else {
            // Otherwise one color filter covers the whole background drawable.
            background.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
    }
}
