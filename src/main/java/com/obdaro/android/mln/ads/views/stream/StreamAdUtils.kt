/*
 * Styling helpers for stream ads. invertStreamAd gives a card a flat black look with white text.
 * getAdChipBackground builds a chip span sized from dimension resources. setChipOnText wraps a
 * whole string in a given span.
 */
package com.obdaro.android.mln.ads.views.stream

import android.content.Context
import android.graphics.Color
import android.support.annotation.ColorInt
import android.support.v7.widget.CardView
import android.text.SpannableString
import android.text.Spanned
import android.view.ViewGroup
import android.widget.TextView
import com.obdaro.android.mln.R
import com.ixrotor.android.mln.views.StreamFooterViewGroup
import com.ixrotor.android.mln.views.utils.ChipTextSpan

object StreamAdUtils {

    fun invertStreamAd(background: CardView,
                       title: TextView,
                       content: TextView,
                       footerView: StreamFooterViewGroup,
                       callToAction: TextView?) {
        background.setBackgroundColor(Color.BLACK)
        background.cardElevation = 0f
        // Zero elevation and zero radius remove the card's shadow and rounded corners.
        background.radius = 0f
        title.setTextColor(Color.WHITE)
        content.setTextColor(Color.WHITE)
        footerView.drawSeparator = false
        (footerView.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = 0
        // Some ads have no call to action; a null value skips both of these steps.
        callToAction?.setTextColor(Color.parseColor("#D6D6D6"))
        callToAction?.setBackgroundResource(R.drawable.stream_call_to_action_button_bg_dark)
    }

    /**
     * getDimension resolves each dimension to pixels on every call.
     */
    fun getAdChipBackground(context: Context, @ColorInt color: Int): ChipTextSpan =
            ChipTextSpan(context.resources.getDimension(R.dimen.stream_ad_disclaimer_corner),
                    context.resources.getDimension(R.dimen.stream_ad_chip_size),
                    Color.WHITE, color)

    fun setChipOnText(background: ChipTextSpan, text: String): CharSequence {
        val string = SpannableString(text)
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the chip.
        string.setSpan(background, 0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return string
    }
}
