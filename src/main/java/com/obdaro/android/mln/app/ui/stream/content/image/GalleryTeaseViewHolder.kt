/*
 * Builds RecyclerView view holders for gallery tease items in three layouts: a single image, a
 * fixed set of image views, or a horizontal scroller. The abstract base looks up the title,
 * description, footer and share views, sends taps to the presenter, and turns presenter callbacks
 * into view updates or started activities. Each subclass decides how setImages fills its image
 * views and which index a tap reports. The companion factory inflates the layout given by the
 * display format and picks the subclass, so that layout must contain every id the chosen class
 * looks up, or construction throws.
 */
package com.obdaro.android.mln.app.ui.stream.content.image

import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.support.v4.math.MathUtils
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.util.DateUtils
import com.obdaro.android.mln.categoryviewer.ArticleImageData
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri
import com.ixrotor.android.mln.kotlin.extensions.allViews
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.util.MarginItemDecoration
import com.ixrotor.android.mln.views.AspectImageView
import com.ixrotor.android.mln.views.StreamFooterViewGroup
import com.squareup.picasso.Picasso

/** Looks up the child view with [id], failing when it is missing or not of type [T]. */
private inline fun <reified T : View> View.requireView(id: Int): T =
        findViewById<View>(id) as? T
                ?: throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}")

/**
 * The private constructor means only the nested classes below can be created, and only through the
 * factory.
 */
abstract class GalleryTeaseViewHolder private constructor(itemView: View) : PresentableViewHolder<GalleryTeasePresenter.View, GalleryTeasePresenter>(itemView), GalleryTeasePresenter.View {

    private val titleView = itemView.requireView<TextView>(R.id.title)
    private val descriptionView = itemView.requireView<TextView>(R.id.description)
    private val footerView = itemView.requireView<StreamFooterViewGroup>(R.id.stream_footer)
    private val shareView = itemView.requireView<ImageView>(R.id.share).apply {
        setColorFilter(ContextCompat.getColor(this@GalleryTeaseViewHolder.context, R.color.share_icon_gray))
    }

    // Every ImageView under the root is collected in allViews order, and that position becomes the
    // index passed to openImage. The share icon is an ImageView too, so it is in this list.
    private val imageViewList: List<ImageView> = (itemView as ViewGroup).allViews()
            .mapNotNull { it as? ImageView }
            .toList()

    // This block runs after the property initializers above and before any subclass initializers.
    // Subclass listeners set later therefore replace the ones set here.
    init {
        imageViewList.forEachIndexed { index, imageView ->
            imageView.setOnClickListener {
                // The presenter is nullable, so a tap before a presenter is bound does nothing.
                presenter?.openImage(index)
            }
        }
        // This runs after the loop, so the share icon ends up sharing rather than opening an
        // image.
        shareView.setOnClickListener {
            presenter?.share()
        }
        // A tap anywhere outside the views with their own listeners opens the content.
        itemView.setOnClickListener { presenter?.navigate() }
    }

/// VIEW ###//////////////////////////////////////////////////////////////////////////////////////

    override fun setTitle(title: String?) {
        titleView.bindOrHide(title) { setText(it) }
    }

    override fun setDescription(description: String?) {
        descriptionView.bindOrHide(description) { setText(it) }
    }

    override fun setFooter(imageCount: Int, pubDate: Long?, shareable: Boolean) {
        // A null pubDate skips formatting, so the footer gets an empty string in place of the
        // time.
        val time = pubDate?.let { DateUtils.formatElapsedTime(context.resources, pubDate) }
        footerView.text = context.resources.getString(R.string.gallery_footer, imageCount, time ?: "")
        // GONE also frees the icon's space in the layout.
        shareView.visibility = if (shareable) View.VISIBLE else View.GONE
    }

    override fun share(data: Shareable.Share) {
        context.startActivity(MlnUriIntents.shareIntent(context, data))
    }

    override fun navigate(screenType: ClickAction.ScreenType, contentUri: MlnUri) {
        context.startActivity(MlnUriIntents.forScreen(context, screenType, contentUri))
    }

    private class SingleImage(itemView: View) : GalleryTeaseViewHolder(itemView) {
        /**
         * Subclass initializers run after the base init block, so a tap on this view always opens
         * image 0.
         */
        private val imageView = itemView.requireView<AspectImageView>(R.id.image1).apply {
            setOnClickListener { presenter?.openImage(0) }
        }

        override fun setImages(images: List<ArticleImageData>) {
            val image = images.firstOrNull()
            when (image) {
                // An empty list takes the clear path instead of loading a picture.
                null -> imageView.clearImage()
                else -> imageView.loadImage(image.url, image.ratio?.let { MathUtils.clamp(it, MIN_IMAGE_RATIO, MAX_IMAGE_RATIO) })
            }
        }
    }

    private class MultiImage(itemView: View) : GalleryTeaseViewHolder(itemView) {
        /**
         * Only ImageViews under tease_root are taken. Their listeners replace the base ones, so
         * indexes count within this group.
         */
        private val imageList = itemView.requireView<ViewGroup>(R.id.tease_root).allViews()
                .mapNotNull { it as? ImageView }
                .toList()
                .apply {
                    forEachIndexed { index, imageView ->
                        imageView.setOnClickListener {
                            presenter?.openImage(index)
                        }
                    }
                }

        override fun setImages(images: List<ArticleImageData>) {
            // The bound is the smaller of the two sizes. With 5 images and 3 views, indexes 0 to 2
            // are filled. With no images the range 0..-1 is empty. Views beyond the image count
            // are not touched.
            for (i in 0..Math.min(images.size, imageList.size) - 1) {
                val imageView = imageList[i]
                val image = images[i]

                // fit() waits until the view has a size, then scales the image to it. The
                // placeholder shows while the image loads.
                Picasso.get().load(image.url)
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.image_placeholder)
                        .into(imageView)
            }
        }
    }

    // The holder itself acts as the adapter's click listener and as the margin augmentor.
    private class Scroller(itemView: View) : GalleryTeaseViewHolder(itemView), GalleryScrollBinder.ClickListener, MarginItemDecoration.Augmentor {
        private val adapter = GalleryScrollBinder(this)

        init {
            itemView.requireView<RecyclerView>(R.id.imageScrollView).apply {
                layoutManager = LinearLayoutManager(this@Scroller.context, RecyclerView.HORIZONTAL, false)
                adapter = this@Scroller.adapter
                addItemDecoration(MarginItemDecoration(
                        MarginItemDecoration.Spec.newSpec(this@Scroller.context.resources.getDimension(R.dimen.tiny_pad)),
                        MarginItemDecoration.Spec.newSpec(0f)
                ))
            }
        }

        override fun setImages(images: List<ArticleImageData>) = adapter.setImages(images)

        /**
         * The position reported by the binder is used directly as the image index.
         */
        override fun onClick(position: Int) {
            presenter?.openImage(position)
        }

        /**
         * All four sides of the rect are set to zero.
         */
        override fun onAugmentMargins(outRect: Rect) {
            outRect.left = 0
            outRect.right = 0
            outRect.bottom = 0
            outRect.top = 0
        }
    }

    companion object {
        private const val MIN_IMAGE_RATIO = 9f / 16f
        private const val MAX_IMAGE_RATIO = 4f / 3f

        @JvmStatic
        fun factory(displayFormat: GalleryTeaseStreamData.DisplayFormat): ViewHolderFactory<GalleryTeaseViewHolder> = object : ViewHolderFactory<GalleryTeaseViewHolder> {
            // The view is inflated with attachToRoot false, because RecyclerView attaches it
            // itself.
            override fun createViewHolder(parent: ViewGroup): GalleryTeaseViewHolder = LayoutInflater.from(parent.context)
                    .inflate(displayFormat.layout, parent, false)
                    .run {
                        when (displayFormat) {
                            GalleryTeaseStreamData.DisplayFormat.SCROLLER -> Scroller(this)
                            GalleryTeaseStreamData.DisplayFormat.SINGLE -> SingleImage(this)
                            else -> MultiImage(this)
                        }
                    }

            // All three subclasses report this base class as their type.
            override fun getViewHolderType(): Class<GalleryTeaseViewHolder> = GalleryTeaseViewHolder::class.java
        }
    }

}
