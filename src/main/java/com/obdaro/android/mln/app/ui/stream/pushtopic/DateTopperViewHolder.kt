/*
 * Renders the row for DateTopperPresenter, either as an uppercased date heading or as a plain
 * centred text line, and supplies spacing to the list's margin decoration. Its Factory inflates
 * the view_date_topper layout, after which the presenter calls setDate or setText. The text colour
 * starts as the app theme tint and may be replaced by the colour carried in TextData. Margins are
 * computed from the current text, so they follow whatever the presenter last bound.
 */
package com.obdaro.android.mln.app.ui.stream.pushtopic

import android.graphics.Rect
import android.graphics.Typeface
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.fragment.pushsettings.text.TextData
import com.obdaro.android.mln.app.ui.stream.util.DateUtils
import com.obdaro.android.mln.application.MobileLocalNews
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.util.MarginItemDecoration

import kotlin.math.roundToInt

class DateTopperViewHolder(itemView: android.view.View) :
        PresentableViewHolder<DateTopperPresenter.View, DateTopperPresenter>(itemView),
        DateTopperPresenter.View, MarginItemDecoration.Augmentor {

    /**
     * Construction fails at once, naming the missing id, when the layout has no TextView with id
     * date_text, instead of failing later on first use.
     */
    private val textView: TextView = (itemView.findViewById(R.id.date_text) as? TextView) ?: {
        val errMsg = "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.date_text)} " +
                "and type ${TextView::class.java.simpleName}"
        throw IllegalStateException(errMsg)
    }()

    init {
        textView.setTextColor(MobileLocalNews.getAppThemeTinter().color)
    }

    override fun setDate(epoch: Long) {
        // The text is uppercased so that onAugmentMargins can match it against the uppercased
        // today label.
        textView.text =
                DateUtils.formatNotificationDateTopper(context.resources, epoch).toUpperCase()

        val container = (itemView.findViewById(R.id.container) as? ConstraintLayout) ?: {
            val errMsg = "Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.container)} " +
                    "and type ${ConstraintLayout::class.java.simpleName}"
            throw IllegalStateException(errMsg)
        }()
        container.setBackgroundColor(ContextCompat.getColor(context, R.color.stream_background_color))
    }

    override fun setText(data: TextData) {
        textView.gravity = Gravity.CENTER_HORIZONTAL
        // Builds a normal-style variant of the current typeface, dropping any bold or italic style
        // from the layout while keeping the family.
        textView.typeface = Typeface.create(textView.typeface, Typeface.NORMAL)
        textView.text = data.text
        // When textColor is null, the theme tint set in init stays in place.
        data.textColor?.also {
            textView.setTextColor(it)
        }
    }

    override fun onAugmentMargins(outRect: Rect) {
        outRect.left = context.resources.getDimension(R.dimen.date_topper_left).roundToInt()
        // Extra top space goes only to a row whose text equals the uppercased today label, so this
        // depends on setDate uppercasing its text the same way. A text row that reads the same
        // also gets the extra space.
        if (textView.text == context.resources.getString(R.string.date_format_today).toUpperCase()) {
            outRect.top = context.resources.getDimension(R.dimen.date_topper_top).roundToInt()
        }
    }

    class Factory : ViewHolderFactory<DateTopperViewHolder> {
        override fun createViewHolder(parent: ViewGroup): DateTopperViewHolder {
            return DateTopperViewHolder(LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.view_date_topper, parent, false))
        }

        override fun getViewHolderType() = DateTopperViewHolder::class.java
    }
}
