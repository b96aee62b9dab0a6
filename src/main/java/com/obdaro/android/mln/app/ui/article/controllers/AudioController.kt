/*
 * Drives an audio article view: binding loads the first image into the crop view, or hides it when
 * there is none, and prefixes the title with a tinted speaker icon. One click listener is shared
 * by the play icon and its background. A click logs a view event when the article has an audio
 * URL, then passes the content URI to AudioService, or shows a toast when that URI has no article
 * filter. unbind detaches the listener, and card-progress values go straight to the image view.
 */
package com.obdaro.android.mln.app.ui.article.controllers

import com.ixrotor.android.mln.kotlin.extensions.findView

import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.article.HybridArticleViewHolder
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.views.CropImageView
import com.ixrotor.android.mln.views.utils.AppThemeTinter

class AudioController(nativeView: View)
    : NativeController(nativeView), HybridArticleViewHolder.CardProgressListener {

    private val imageView: CropImageView =
            nativeView.findView(R.id.image_view)
    private val playIcon: ImageView =
            nativeView.findView<ImageView>(R.id.audio_play_icon)
                    .apply { setColorFilter(MobileLocalNews.getAppThemeTinter().tintFilter()) }
    private val playBackground: ImageView =
            nativeView.findView(R.id.audio_background)
    /**
     * Built once per controller as a one-character string whose space is drawn as the speaker
     * drawable. If the drawable can't be loaded it is an empty string, and the title then starts
     * with just the separator space.
     */
    private val icon = MobileLocalNews.getAppThemeTinter()
            .let { tinter ->
                val icon = AppThemeTinter.getDrawable(nativeView.context, R.drawable.ic_volume_up_white_18dp, tinter.color)
                // ImageSpan draws the drawable inside its bounds, so the bounds are set to the
                // intrinsic size; otherwise the icon would take up no space.
                icon?.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)

                if (null != icon) {
                    SpannableString(" ").apply { setSpan(ImageSpan(icon), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
                } else {
                    SpannableString("")
                }
            }


    override fun bind(article: Article, subcategory: Subcategory) {
        super.bind(article, subcategory)

        View.OnClickListener {
            article.getMedia(MediaItem.MediaType.AUDIO)
                    .firstOrNull()?.entry?.url?.apply {
                        // Logged only when an audio URL exists; a null title falls back to that
                        // URL as the event label.
                        recordViewEvent(subcategory.parent, subcategory, article.title ?: this, MediaItem.MediaType.AUDIO)
                    }

            article.clickAction.apply {
                if (contentUri.articleFilter != null) {
                    AudioService.startAudio(nativeView.context, contentUri)
                } else {
                    Toast.makeText(nativeView.context, "Unable to get audio source.", Toast.LENGTH_SHORT).show()
                }
            }
        }.let { listener ->
            playIcon.setOnClickListener(listener)
            playBackground.setOnClickListener(listener)
        }

        imageView.bindOrHide(article.getMedia(MediaItem.MediaType.IMAGE)
                .firstOrNull()?.entry?.url) {
            loadImage(it, 1f, Gravity.CENTER)
        }

        configureTitle(titleView, SpannableStringBuilder().append(icon).append(" "), article.title)
    }

    override fun unbind() {
        super.unbind()
        // Cleared on unbind so a recycled view can't start audio for the article it showed before.
        playIcon.setOnClickListener(null)
        playBackground.setOnClickListener(null)
    }

    override fun onCardProgress(percentCard: Float) {
        imageView.previewPercent = percentCard
    }

}
