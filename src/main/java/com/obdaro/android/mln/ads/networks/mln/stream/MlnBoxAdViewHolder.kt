/*
 * List-item view holder for box ads that looks up its title and image views, loads the ad image
 * with Picasso and passes clicks and visibility to its presenter. A tap on the image goes to
 * presenter.launchAd, which calls openAd here to hand the click to the ad with this holder's
 * context.
 */
package com.obdaro.android.mln.ads.networks.mln.stream

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.networks.mln.MlnAd
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.squareup.picasso.Picasso

class MlnBoxAdViewHolder(itemView: View) : PresentableViewHolder<MlnBoxAdPresenter.View, MlnBoxAdPresenter>(itemView), MlnBoxAdPresenter.View, StreamTintHook.Tintable {
    /**
     * Both lookups throw IllegalStateException naming the id if the inflated layout lacks the view
     * or it has the wrong type.
     */
    private val titleView: TextView = itemView.findViewById<View>(R.id.title) as? TextView
            ?: throw IllegalStateException("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.title)} and type ${TextView::class.java.simpleName}")
    private val imageView: ImageView = itemView.findViewById<View>(R.id.ad_image) as? ImageView
            ?: throw IllegalStateException("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.ad_image)} and type ${ImageView::class.java.simpleName}")

    init {
        // Taps made before a presenter is bound are ignored.
        imageView.setOnClickListener { presenter?.launchAd() }
    }

    override fun setTint(tint: Int) {
        // Only the title takes the tint, and the image is left unchanged.
        titleView.setTextColor(tint)
    }

    override fun setImage(imageUrl: String) {
        Picasso.get().load(imageUrl).into(imageView)
    }

    override fun openAd(boxAd: MlnAd.Box) {
        boxAd.onClick(context)
    }

    override fun onVisibilityChange(visible: Boolean) {
        super.onVisibilityChange(visible)
        // Sends an impression each time the item becomes visible, not once per ad.
        if (visible)
            presenter?.sendImpression()
    }

    object FACTORY : ViewHolderFactory<MlnBoxAdViewHolder> {
        override fun getViewHolderType(): Class<MlnBoxAdViewHolder> = MlnBoxAdViewHolder::class.java

        override fun createViewHolder(parent: ViewGroup): MlnBoxAdViewHolder {

            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.frontpage_box_ad_mln_layout, parent, false)
            return MlnBoxAdViewHolder(view)
        }

    }
}
