/*
 * Binds an image article: the first image is loaded into the crop view at its own aspect ratio. A
 * photo-count label and gallery icon appear only when there are two or more images. A click logs a
 * view event, then opens the gallery for several images or a single-image viewer for one. The
 * listener is stored in galleryListener because card mode replaces the image's click handler with
 * the footer listener, and leaving card mode puts the stored listener back. Card-progress values
 * are forwarded to the image view.
 */
package com.obdaro.android.mln.app.ui.article.controllers

import com.ixrotor.android.mln.kotlin.extensions.findView

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.article.HybridArticleViewHolder
import com.obdaro.android.mln.app.ui.stream.gallery.activities.GalleryActivity
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.ixrotor.android.mln.views.CropImageView

class ImageController(nativeView: View)
    : NativeController(nativeView), HybridArticleViewHolder.CardProgressListener {

    private var galleryListener: View.OnClickListener? = null
    private val imageView: CropImageView = nativeView.findView(R.id.image_view)
    private val galleryText: TextView = nativeView.findView(R.id.gallery_text)
    private val galleryIconView: ImageView = nativeView.findView(R.id.gallery_icon)

    override fun bind(article: Article, subcategory: Subcategory) {
        super.bind(article, subcategory)

        val mediaList = article.getMedia(MediaItem.MediaType.IMAGE).toList()
        showGallery(mediaList.size > 1, mediaList.size)

        // The ratio is height over width; a 1200×800 entry gives 800/1200 ≈ 0.667. A zero or
        // negative dimension falls back to 0.5625, the height of a 16:9 frame. The block yields
        // the first image's URL, or null when there are no images.
        val eventUrl = mediaList.firstOrNull()?.entry?.let { entry ->
            (if (entry.width > 0 && entry.height > 0) entry.height.toFloat() / entry.width else 0.5625f).let { ratio ->
                entry.url.let { url ->
                    imageView.loadImage(url, ratio)
                }
            }

            entry.url
        }

        galleryListener = View.OnClickListener {
            with(nativeView.context) {
                // The event label falls back from the title to the first image URL, then to
                // "Unknown".
                recordViewEvent(subcategory.parent, subcategory, article.title ?: eventUrl
                ?: "Unknown", MediaItem.MediaType.IMAGE)

                (if (mediaList.size > 1) {
                    GalleryActivity.newIntent(this, article.clickAction.contentUri, false)
                } else {
                    MlnUriIntents.forImageViewer(this, article.clickAction.contentUri)
                }).let { intent ->
                    startActivity(intent)
                }
            }
        }


        // In card mode setCardMode owns the image's click handler, so bind leaves it alone.
        if (!isCardMode()) imageView.setOnClickListener(galleryListener)

        configureTitle(titleView, article.title)
    }

    override fun unbind() {
        super.unbind()
        if (!isCardMode()) imageView.setOnClickListener(null)
        galleryListener = null
    }

    override fun setCardMode(shouldBeCard: Boolean, footerListener: View.OnClickListener) {

        // Returns early when the mode is unchanged, so listeners are not swapped again.
        if (shouldBeCard == isCardMode()) return

        when {
            shouldBeCard -> {
                cardModePaddingView.visibility = View.VISIBLE
                imageView.setOnClickListener(footerListener)
                nativeView.setOnClickListener(footerListener)
            }

            !shouldBeCard -> {
                cardModePaddingView.visibility = View.GONE
                nativeView.setOnClickListener(null)
                imageView.setOnClickListener(galleryListener)
            }
        }
        setCardMode(shouldBeCard)
    }

    private fun showGallery(shouldShow: Boolean, size: Int) {

        val visibility = if (shouldShow) View.VISIBLE else View.GONE

        // The plural form is picked by size, and the same count is passed as the format argument;
        // size 3 selects the plural form showing "3".
        val galleryText = nativeView.context.resources.getQuantityString(R.plurals.gallery_header_photo, size, size.toString())

        this.galleryText.text = galleryText
        this.galleryText.visibility = visibility
        this.galleryIconView.visibility = visibility
    }

    override fun onCardProgress(percentCard: Float) {
        imageView.previewPercent = percentCard
    }
}
