/*
 * Drives an audio article view that has no image: binding prefixes the title with a tinted speaker
 * icon and sets one click listener on both the play icon and its background. A click logs a view
 * event when the article carries an audio URL, then hands the content URI to AudioService, or
 * shows a short toast when the URI has no article filter. unbind removes the listener from both
 * views.
 */
package com.obdaro.android.mln.app.ui.article.controllers

import com.ixrotor.android.mln.kotlin.extensions.findView

import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.ixrotor.android.mln.views.utils.AppThemeTinter

class AudioImagelessController(nativeView: View) : NativeController(nativeView) {

    private val playIcon: ImageView =
            nativeView.findView<ImageView>(R.id.audio_play_icon)
                    .apply { setColorFilter(MobileLocalNews.getAppThemeTinter().tintFilter()) }
    private val playBackground: ImageView =
            nativeView.findView(R.id.audio_background)
    private val icon = MobileLocalNews.getAppThemeTinter()
            .let { tinter ->
                val icon = AppThemeTinter.getDrawable(nativeView.context, R.drawable.ic_volume_up_white_18dp, tinter.color)
                // Bounds must be set because ImageSpan draws within them, and an unbounded
                // drawable has zero size.
                icon?.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)

                if (null != icon) {
                    // The span covers the single space, which is drawn as the icon; with no
                    // drawable an empty string is used instead.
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
                        recordViewEvent(subcategory.parent, subcategory, article.title ?: this, MediaItem.MediaType.AUDIO)
                    }

            article.clickAction.apply {
                // A null article filter is treated as having no audio source, so playback is not
                // attempted.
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

        configureTitle(titleView, SpannableStringBuilder().append(icon).append(" "), article.title)
    }

    override fun unbind() {
        super.unbind()
        // Both views are cleared so a recycled view keeps no listener tied to the previous
        // article.
        playIcon.setOnClickListener(null)
        playBackground.setOnClickListener(null)
    }

}
