/*
 * Binds a Nativo sponsored ad into a stream card and opens the ad's landing screen when the card
 * is clicked. The factory inflates the layout and builds the holder, which looks up its child
 * views and optionally inverts the card's colours. The presenter then calls setContent to fill the
 * card, and the item click goes through the presenter back to openLanding. The sponsored chip is
 * built once per holder. setTint recolours that chip in place, so the title text that already
 * embeds it changes colour without being rebuilt.
 */
package com.obdaro.android.mln.ads.networks.nativo.stream

import android.support.v7.widget.CardView
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.ViewGroup
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.networks.nativo.NativoLandingActivity
import com.obdaro.android.mln.ads.views.stream.StreamAdUtils
import com.obdaro.android.mln.application.MobileLocalNews
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.StreamFooterViewGroup
import com.ixrotor.android.mln.views.utils.AppThemeTinter
import com.ixrotor.android.mln.views.utils.ChipTextSpan
import com.squareup.picasso.Picasso
import net.sydalor.sdk.NativoAdData

class NativoStreamAdViewHolder(itemView: android.view.View, invert: Boolean) : PresentableViewHolder<NativoStreamAdPresenter.View, NativoStreamAdPresenter>(itemView),
        NativoStreamAdPresenter.View, StreamTintHook.Tintable {
    /**
     * Each lookup throws IllegalStateException at construction if the layout lacks the id or the
     * view has another type, so a layout mismatch fails when the holder is created rather than
     * during binding.
     */
    private val cardView: CardView = (itemView.findViewById<android.view.View>(R.id.root_card) as? CardView) ?: throw IllegalStateException("Unable to find view with id " + itemView.resources.getResourceEntryName(R.id.root_card) + " and type " + CardView::class.java.simpleName)
    private val imageView: android.widget.ImageView = (itemView.findViewById<android.view.View>(R.id.ad_content_image) as? android.widget.ImageView) ?: throw IllegalStateException("Unable to find view with id " + itemView.resources.getResourceEntryName(R.id.ad_content_image) + " and type " + android.widget.ImageView::class.java.simpleName)
    private val titleView: android.widget.TextView = (itemView.findViewById<android.view.View>(R.id.title) as? android.widget.TextView) ?: throw IllegalStateException("Unable to find view with id " + itemView.resources.getResourceEntryName(R.id.title) + " and type " + android.widget.TextView::class.java.simpleName)
    private val descriptionView: android.widget.TextView = (itemView.findViewById<android.view.View>(R.id.description) as? android.widget.TextView) ?: throw IllegalStateException("Unable to find view with id " + itemView.resources.getResourceEntryName(R.id.description) + " and type " + android.widget.TextView::class.java.simpleName)
    private val footer: StreamFooterViewGroup = (itemView.findViewById<android.view.View>(R.id.stream_footer) as? StreamFooterViewGroup) ?: throw IllegalStateException("Unable to find view with id " + itemView.resources.getResourceEntryName(R.id.stream_footer) + " and type " + StreamFooterViewGroup::class.java.simpleName)
    /**
     * Starts with the app theme colour. This same span object is embedded in every title this
     * holder shows, so setTint can recolour it later.
     */
    private val disclaimerBackground: ChipTextSpan = StreamAdUtils.getAdChipBackground(context,
            MobileLocalNews.getAppThemeTinter().color)
    /**
     * Built once and reused on every setContent call, so all titles share the single
     * disclaimerBackground span.
     */
    private val disclaimer: CharSequence = StreamAdUtils.setChipOnText(disclaimerBackground, context.getString(R.string.nativo_sponsored_content_banner))

    init {

        itemView.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(view: android.view.View) {
                // Does nothing while no presenter is bound. Otherwise the presenter calls back
                // into openLanding on this holder.
                presenter?.openAd()
            }
        })

        // Applied once when the holder is created, so the colour mode is fixed for the holder's
        // lifetime. That is why inverted and normal cards come from separate factory calls.
        if (invert) {
            StreamAdUtils.invertStreamAd(cardView, titleView, descriptionView, footer, null)
        }
    }

    override fun setTint(tint: Int) {
        // Changing the span's colour does not redraw the text by itself, so the title is
        // invalidated to repaint the chip with the new tint.
        disclaimerBackground.backgroundColor = tint
        titleView.invalidate()
        AppThemeTinter(tint, false).tintForeground(cardView)
    }

    override fun setContent(title: String, description: String, imageUrl: String, sponsor: String) {
        // Prefixes the title with the chip and a space. For example, "Local Deals" is shown as the
        // sponsored chip, a space, then "Local Deals".
        titleView.text = SpannableStringBuilder().append(disclaimer, " ", title)
        descriptionView.text = description
        // Formats the sponsor name into the author string resource.
        footer.text = context.getString(R.string.nativo_author_string, sponsor)
        // fit() waits until imageView has been measured, then scales the image to its size, and
        // centerCrop() fills those bounds and crops the overflow.
        Picasso.get()
                .load(imageUrl)
                .fit()
                .centerCrop()
                .into(imageView)
    }

    override fun openLanding(ad: NativoAdData) {
        val intent = NativoLandingActivity.newIntent(context, ad)
        // Started from the item view's context.
        context.startActivity(intent)
    }

    companion object {

        @JvmStatic
        fun factory(inverted: Boolean): ViewHolderFactory<NativoStreamAdViewHolder> {
            return object : ViewHolderFactory<NativoStreamAdViewHolder> {
                override fun getViewHolderType(): Class<NativoStreamAdViewHolder> {
                    return NativoStreamAdViewHolder::class.java
                }

                override fun createViewHolder(parent: ViewGroup): NativoStreamAdViewHolder {
                    // attachToRoot is false because the RecyclerView adds the row itself.
                    // Attaching it here as well would add it twice.
                    val v = LayoutInflater.from(parent.context).inflate(R.layout.stream_ad_view_nativo, parent, false)
                    return NativoStreamAdViewHolder(v, inverted)
                }
            }
        }
    }
}
