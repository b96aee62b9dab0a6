/*
 * Renders a Facebook native ad as a card row in the stream list. The presenter calls setNativeAd
 * when a row is bound, which fills the title, body, social context and call-to-action text, adds
 * the AdChoices badge and registers the row for ad clicks. clearNativeAd undoes the registration
 * and removes the badge, so the two calls must be paired for each ad. The companion factory
 * inflates the layout and passes the invert flag, which restyles the card once at construction.
 * The title starts with an ad disclaimer chip whose colour setTint changes.
 */
package com.obdaro.android.mln.ads.networks.facebook

import android.support.v7.widget.CardView
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.views.stream.StreamAdUtils
import com.obdaro.android.mln.application.MobileLocalNews
import com.facebook.ads.AdChoicesView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.StreamFooterViewGroup
import com.ixrotor.android.mln.views.utils.AppThemeTinter
import com.ixrotor.android.mln.views.utils.ChipTextSpan
import android.view.LayoutInflater
import android.view.ViewGroup

/** Finds a child view of the given type, failing with a descriptive error when it is missing or of another type. */
private inline fun <reified T : View> View.findRequiredView(id: Int): T =
    findViewById<View>(id) as? T
        ?: error("Unable to find view with id " + resources.getResourceEntryName(id) + " and type " + T::class.java.simpleName)

class FacebookStreamAdViewHolder constructor(
    itemView: View,
    invert: Boolean
) : PresentableViewHolder<FacebookStreamAdPresenter.View, FacebookStreamAdPresenter>(itemView), FacebookStreamAdPresenter.View, StreamTintHook.Tintable {

    private val cardView = itemView.findRequiredView<CardView>(R.id.root_card)
    private val mediaView = itemView.findRequiredView<MediaView>(R.id.fb_media_view)
    private val adChoiceFrame = itemView.findRequiredView<FrameLayout>(R.id.ad_choice_frame)
    private val titleView = itemView.findRequiredView<TextView>(R.id.title)
    private val bodyView = itemView.findRequiredView<TextView>(R.id.description)
    private val footerView = itemView.findRequiredView<StreamFooterViewGroup>(R.id.stream_footer)
    private val ctaView = itemView.findRequiredView<TextView>(R.id.call_to_action)

    // Only these four views are passed for ad interaction; the footer and the card background are
    // not in the list.
    private val clickableViews: List<@JvmSuppressWildcards View> = listOf(titleView, bodyView, mediaView, ctaView)

    private val disclaimerBackground: ChipTextSpan =
        StreamAdUtils.getAdChipBackground(context, MobileLocalNews.getAppThemeTinter().color)
    // The chip-styled disclaimer is built once per row and reused as the title prefix for every ad
    // bound to this holder.
    private val disclaimer = StreamAdUtils.setChipOnText(disclaimerBackground, context.getString(R.string.mln_ad_disclaimer))

    init {
        if (invert) {
            StreamAdUtils.invertStreamAd(cardView, titleView, bodyView, footerView, ctaView)
        }
    }

    override fun setTint(tint: Int) {
        // The title text holds this same span object, so changing its colour and invalidating the
        // title repaints the chip without rebuilding the text.
        disclaimerBackground.backgroundColor = tint
        titleView.invalidate()

        AppThemeTinter(tint, false).tintForeground(cardView)
    }

    override fun setNativeAd(ad: NativeAd) {
        // Unregistering first releases any views this ad was registered with before it is
        // registered again below.
        ad.unregisterView()
        mediaView.setNativeAd(ad)
        // clearNativeAd removes this badge; if it were skipped, rebinding would stack a second
        // badge in the frame.
        adChoiceFrame.addView(AdChoicesView(context, ad, true))
        titleView.text = SpannableStringBuilder()
            .append(disclaimer, " ", ad.adTitle)
        bodyView.text = ad.adBody
        footerView.text = ad.adSocialContext
        ctaView.text = ad.adCallToAction
        ad.registerViewForInteraction(itemView, clickableViews)
    }

    override fun clearNativeAd(ad: NativeAd) {
        ad.unregisterView()
        adChoiceFrame.removeAllViews()
    }

    companion object {

        @JvmStatic
        fun factory(invert: Boolean): ViewHolderFactory<FacebookStreamAdViewHolder> = object : ViewHolderFactory<FacebookStreamAdViewHolder> {
            override fun createViewHolder(parent: ViewGroup): FacebookStreamAdViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.stream_ad_view_facebook, parent, false)
                return FacebookStreamAdViewHolder(view, invert)
            }

            override fun getViewHolderType(): Class<FacebookStreamAdViewHolder> = FacebookStreamAdViewHolder::class.java
        }
    }
}
