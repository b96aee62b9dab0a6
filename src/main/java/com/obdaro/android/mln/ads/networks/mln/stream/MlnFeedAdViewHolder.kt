/*
 * Shows one MLN feed ad as a stream card and passes user actions to its presenter. A click on the
 * card or on the call-to-action calls the presenter's launchAd, and the presenter calls back into
 * setContent and openAd through the View interface. The title is prefixed with a disclaimer chip.
 * The chip's background span is kept as a field so setTint can recolour it after the text is set.
 * Factory inflates the layout and passes the invert flag to each holder.
 */
package com.obdaro.android.mln.ads.networks.mln.stream

import android.support.v7.widget.CardView
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.networks.mln.MlnAd
import com.obdaro.android.mln.ads.views.stream.StreamAdUtils
import com.obdaro.android.mln.application.MobileLocalNews
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.kotlin.extensions.findView
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.StreamFooterViewGroup
import com.ixrotor.android.mln.views.utils.ChipTextSpan
import com.squareup.picasso.Picasso

class MlnFeedAdViewHolder(
    itemView: View,
    invert: Boolean
) : PresentableViewHolder<MlnFeedAdPresenter.View, MlnFeedAdPresenter>(itemView), StreamTintHook.Tintable,
    MlnFeedAdPresenter.View {
    /**
     * Both click targets go to the same presenter call. The safe call means a click before any
     * presenter is bound does nothing.
     */
    private val cardView = itemView.findView<CardView>(R.id.root_card) {
        it.setOnClickListener {
            presenter?.launchAd()
        }
    }
    private val imageView = itemView.findView<ImageView>(R.id.ad_content_image)
    private val adTitleView = itemView.findView<TextView>(R.id.title)
    private val adContentView = itemView.findView<TextView>(R.id.description)
    private val callToAction = itemView.findView<TextView>(R.id.call_to_action) {
        it.setOnClickListener {
            presenter?.launchAd()
        }
    }

    /**
     * This is the same span object embedded in disclaimer, so changing its colour later also
     * changes title text that was already set.
     */
    private val disclaimerBackground: ChipTextSpan
    private val disclaimer: CharSequence

    init {
        // The chip starts in the app theme colour, which setTint can replace later.
        disclaimerBackground = StreamAdUtils.getAdChipBackground(context, MobileLocalNews.getAppThemeTinter().color)

        disclaimer = StreamAdUtils.setChipOnText(disclaimerBackground, context.getString(R.string.mln_ad_disclaimer))
        // The footer is only looked up when inverting, because only invertStreamAd uses it.
        if (invert) {
            val footerView = itemView.findView<StreamFooterViewGroup>(R.id.stream_footer)
            StreamAdUtils.invertStreamAd(cardView, adTitleView, adContentView, footerView, callToAction)
        }
    }

    override fun setContent(imageUrl: String, title: String, content: String) {

        Picasso.get()
            .load(imageUrl)
            .fit().centerCrop()
            .into(imageView)

        // The title is built as disclaimer chip, then a space, then the title, so the chip is
        // always shown first.
        adTitleView.text = SpannableStringBuilder()
            .append(disclaimer, " ", title)

        adContentView.text = content
    }

    override fun onVisibilityChange(visible: Boolean) {
        super.onVisibilityChange(visible)
        // sendImpression runs on every change to visible, not only the first one.
        if (visible) {
            presenter?.sendImpression()
        }
    }

    override fun openAd(feedAd: MlnAd.Feed) {
        feedAd.onClick(context)
    }

    override fun setTint(tint: Int) {
        disclaimerBackground.backgroundColor = tint

        // Changing a span's field does not tell the TextView to redraw, so invalidate is needed
        // for the new tint to show.
        adTitleView.invalidate()
    }


    /**
     * The invert flag is fixed per factory and is applied in every holder's init.
     */
    class Factory(val invert: Boolean) : ViewHolderFactory<MlnFeedAdViewHolder> {
        override fun createViewHolder(parent: ViewGroup) =
            MlnFeedAdViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.stream_ad_view_mln, parent, false),
                invert
            )

        override fun getViewHolderType() = MlnFeedAdViewHolder::class.java
    }


}
