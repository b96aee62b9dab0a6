/*
 * Shows a native ad as a card in the stream. The constructor looks up the child views and builds
 * the ad chip from the current theme colour. It inverts colours when asked, then registers the
 * views with the UnifiedNativeAdView so each one maps to an ad asset. The presenter then drives
 * the setters. setVideo and setImage each show one of the media view and the image view and hide
 * the other. setTint later recolours the same chip and the card. factory inflates the layout and
 * passes the invert flag to every holder it creates.
 */
package com.obdaro.android.mln.ads.networks.dfp.stream

import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.support.v7.widget.CardView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.views.stream.StreamAdUtils
import com.obdaro.android.mln.application.MobileLocalNews
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.kotlin.extensions.findView
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.StreamFooterViewGroup
import com.ixrotor.android.mln.views.utils.AppThemeTinter
import com.ixrotor.android.mln.views.utils.ChipTextSpan
import com.squareup.picasso.Picasso

class DfpStreamAdViewHolder(itemView: View, invert : Boolean) : PresentableViewHolder<DfpBoxAdPresenter.View, DfpBoxAdPresenter>(itemView), DfpBoxAdPresenter.View, StreamTintHook.Tintable {

    /**
     * The chip span is the object embedded in disclaimer, which every headline includes, so
     * changing its background and invalidating titleView redraws the chip without rebuilding the
     * headline text.
     */
    override fun setTint(tint: Int) {
        disclaimerBackground.backgroundColor = tint
        titleView.invalidate()

        AppThemeTinter(tint, false).tintForeground(cardView)
    }

    private val cardView: CardView = itemView.findView(R.id.root_card)
    private val imageView: ImageView = itemView.findView(R.id.ad_image)
    private val mediaView: MediaView = itemView.findView(R.id.ad_media_view)
    private val titleView: TextView = itemView.findView(R.id.title)
    private val descriptionView: TextView = itemView.findView(R.id.description)
    private val footerView: StreamFooterViewGroup = itemView.findView(R.id.stream_footer)
    private val callToActionView : TextView = itemView.findView(R.id.call_to_action)

    /**
     * This is kept as a field only so setTint can recolour the span instance that disclaimer
     * already contains.
     */
    private val disclaimerBackground : ChipTextSpan
    private val disclaimer: CharSequence
    private val dfpContentAd: UnifiedNativeAdView = itemView.findView(R.id.dfp_content_ad_view)

    init {
        val adChipBackground = StreamAdUtils
                .getAdChipBackground(context, MobileLocalNews.getAppThemeTinter().color)
        disclaimerBackground = adChipBackground
        val childChip = context.getString(R.string.mln_ad_disclaimer)
        disclaimer = StreamAdUtils.setChipOnText(adChipBackground, childChip)

        // Inversion happens once, at construction, so a holder's inverted look is fixed by the
        // factory that made it.
        if (invert) StreamAdUtils.invertStreamAd(cardView, titleView, descriptionView,
                footerView, callToActionView)


        // The asset views are registered here, before setNativeAd is ever called, so the ad view
        // already knows which view shows the media, image, headline, body, call to action and
        // advertiser.
        dfpContentAd.setMediaView(mediaView)
        dfpContentAd.imageView = imageView
        dfpContentAd.headlineView = titleView
        dfpContentAd.bodyView = descriptionView
        dfpContentAd.callToActionView = callToActionView
        dfpContentAd.advertiserView = footerView
    }

    /**
     * The controller argument is not read. This only makes the media view the visible one, the
     * reverse of setImage.
     */
    override fun setVideo(videoController: VideoController) {
        dfpContentAd.setMediaView(mediaView)
        mediaView.visibility = View.VISIBLE
        imageView.visibility = View.GONE
    }

    override fun setImage(imageUrl: String?) {
        // Picasso shows the placeholder until the load finishes, then scales the image to fill the
        // view bounds and crops the overflow.
        Picasso.get().load(imageUrl)
                .placeholder(R.drawable.image_placeholder)
                .fit()
                .centerCrop()
                .into(imageView)
        imageView.visibility = View.VISIBLE
        mediaView.visibility = View.GONE
    }

    override fun setCallToAction(callToAction: CharSequence?) {
        callToActionView.bindOrHide(callToAction)
        { text = it }
    }

    override fun setHeadline(headline: CharSequence?) {
        // The headline becomes the chip, a space, then the text. For example, the headline Sale
        // reads as the ad chip followed by " Sale".
        titleView.bindOrHide(headline)
        { text = SpannableStringBuilder()
                    .append(disclaimer, " ", it) }
    }

    override fun setBody(body: CharSequence?) {
        descriptionView.bindOrHide(body)
        { text = it }
    }

    override fun setAdvertiser(advertiser: CharSequence?) {
        // Unlike the other text setters, this one assigns the value directly, so a null advertiser
        // is passed to the footer as is and not routed through bindOrHide.
        footerView.text = advertiser
    }

    override fun setNativeAd(ad: UnifiedNativeAd) {
        dfpContentAd.setNativeAd(ad)
    }

    companion object {

        @JvmStatic
        fun factory(invert: Boolean): ViewHolderFactory<DfpStreamAdViewHolder> =
                object : ViewHolderFactory<DfpStreamAdViewHolder> {

                    override fun getViewHolderType(): Class<DfpStreamAdViewHolder> =
                            DfpStreamAdViewHolder::class.java

                    // Inflating with attachToRoot set to false returns the view unattached, with
                    // layout params taken from parent, so the caller can add it itself.
                    override fun createViewHolder(parent: ViewGroup): DfpStreamAdViewHolder =
                            DfpStreamAdViewHolder(LayoutInflater.from(parent.context)
                                    .inflate(R.layout.stream_ad_view_dfp, parent, false), invert)
                }
    }
}
