/*
 * Binds article teaser cards in a stream list through a sealed holder family, and Factory picks
 * the variant by media type first and then by a condensed flag. The base class finds the shared
 * card, text, footer and share views, wires taps to the presenter, and implements the
 * ArticleTeasePresenter.View callbacks that set style colours and start share, navigation, audio,
 * video and gallery screens. Each variant supplies its own image and media badge binding. The
 * Video variant borrows a player through setPlayer and plays a muted preview only when autoplay is
 * on both in the ExoUtils setting and in the hosting PlayerActivity. The preview stops ten seconds
 * after its first rendered frame, or earlier when the player is taken back, and the Audio variant
 * decorates titles and descriptions and routes taps to audio playback.
 */
package com.obdaro.android.mln.app.ui.stream.content.article

import android.support.v4.content.ContextCompat
import android.support.v4.math.MathUtils
import android.support.v7.widget.CardView
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.gallery.activities.GalleryActivity
import com.obdaro.android.mln.app.ui.stream.util.DateUtils
import com.obdaro.android.mln.app.ui.stream.video.activities.VideoStreamActivity
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.audio.AudioService
import com.obdaro.android.mln.categoryviewer.ArticleImageData
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.android.mln.video.ExoUtils
import com.obdaro.android.mln.video.PlayerScrollListener
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.MediaItem.MediaType
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.kotlin.extensions.findDrawable
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.views.AspectImageView
import com.ixrotor.android.mln.views.StreamFooterViewGroup
import com.ixrotor.android.mln.views.utils.AppThemeTinter
import com.squareup.picasso.Picasso
import java.util.Formatter
import java.util.Locale
import pl.droidsonroids.gif.GifImageView

/**
 * Common base for every teaser layout. Each layout must contain the card, title, description,
 * footer and share ids, because requireView throws IllegalStateException during construction when
 * an id is missing or has another view type.
 */
sealed class ArticleTeaseViewHolder(itemView : View) :
        PresentableViewHolder<ArticleTeasePresenter.View, ArticleTeasePresenter>(itemView),
        ArticleTeasePresenter.View,
        StreamTintHook.Tintable {


    private val cardView = itemView.requireView<CardView>(R.id.root_card)
    private val titleView = itemView.requireView<TextView>(R.id.title)
    private val descriptionView = itemView.requireView<TextView>(R.id.description)

    private val footerView = itemView.requireView<StreamFooterViewGroup>(R.id.stream_footer)
    private val shareView = itemView.requireView<ImageView>(R.id.share)

    /**
     * Listeners are set once per holder. Because presenter is reached with a safe call, taps that
     * arrive while no presenter is attached do nothing.
     */
    init {
        shareView.setColorFilter(ContextCompat.getColor(context, R.color.share_icon_gray))

        itemView.setOnClickListener {
            presenter?.navigate()
        }
        shareView.setOnClickListener {
            presenter?.share()
        }
    }

    override fun setTint(tint: Int) {
        AppThemeTinter(tint, false).tintForeground(itemView)
    }

    override fun setTitle(title: String?) {
        titleView.bindOrHide(title) { text = it }
    }

    override fun setDescription(description: String?, duration: Int?) {
        descriptionView.bindOrHide(description) {
            text = it
        }
    }

    /**
     * The footer stays visible when there is either a formatted publish age or the item is
     * shareable. With pubEpoch null and shareable false it is hidden. The share icon follows only
     * the shareable flag.
     */
    override fun setFooter(pubEpoch: Long?, shareable: Boolean) {
        val footerText = pubEpoch?.let{DateUtils.formatElapsedTime(context.resources, it)}

        footerView.isShowing = !footerText.isNullOrBlank() || shareable
        footerView.text = footerText

        shareView.visibility = if (shareable) View.VISIBLE else View.GONE
    }

    override fun setStyle(style: Article.Style) {
        // The when covers every Article.Style value, so a new style value will not compile until a
        // title and background colour pair is added here.
        val (titleColorId, backColorId) = when (style) {
            Article.Style.NORMAL -> Pair(
                    R.color.article_stream_title_color_normal,
                    R.color.stream_card_background)
            Article.Style.IMPORTANT -> Pair(
                    R.color.article_stream_title_color_important,
                    R.color.article_stream_background_color_important)
            Article.Style.WARNING -> Pair(
                    R.color.article_stream_title_color_warning,
                    R.color.article_stream_background_color_warning)
        }

        titleView.setTextColor(ContextCompat.getColor(context, titleColorId))
        cardView.setCardBackgroundColor(ContextCompat.getColor(context, backColorId))
    }

    /**
     * share, navigate and the three launch callbacks each start their screen or service from the
     * item's own context.
     */
    override fun share(data: Shareable.Share) {
        context.startActivity(MlnUriIntents.shareIntent(context, data))
    }

    override fun navigate(clickAction: ClickAction) {
        context.startActivity(MlnUriIntents.forScreen(context, clickAction.screenType, clickAction.contentUri))
    }

    override fun onLaunchAudio(uri: MlnUri) {
        AudioService.Control.startAudio(context, uri)
    }

    override fun onLaunchVideoStream(uri: MlnUri) {
        context.startActivity(VideoStreamActivity.newIntent(context, uri, true))
    }

    override fun onLaunchImageStream(uri: MlnUri) {
        context.startActivity(GalleryActivity.newIntent(context, uri,false))
    }

    class Factory(private val condensed : Boolean, private val mediaType: MediaType?) : ViewHolderFactory<ArticleTeaseViewHolder> {

        /**
         * Media type is checked before the condensed flag. With condensed true and MediaType.VIDEO
         * the Video layout is still inflated. The compact layout is chosen over the full one only
         * when the type is neither AUDIO nor VIDEO.
         */
        override fun createViewHolder(parent: ViewGroup): ArticleTeaseViewHolder {
            val inflater = LayoutInflater.from(parent.context)

            return when {
                mediaType == MediaType.AUDIO -> {
                    val view = inflater.inflate(R.layout.view_article_audio, parent, false)
                    Audio(view)
                }
                mediaType == MediaType.VIDEO -> {
                    val view = inflater.inflate(R.layout.view_article_video, parent, false)
                    Video(view)
                }
                condensed -> {
                    val view = inflater.inflate(R.layout.view_article_compact, parent, false)
                    Condensed(view)
                }
                else -> {
                    val view = inflater.inflate(R.layout.view_article_full, parent, false)
                    Full(view)
                }
            }
        }

        /**
         * All four variants are reported under the one sealed base class, whichever layout was
         * inflated.
         */
        override fun getViewHolderType(): Class<ArticleTeaseViewHolder> = ArticleTeaseViewHolder::class.java
    }

    class Condensed(itemView: View) : ArticleTeaseViewHolder(itemView) {

        private val imageView = itemView.requireView<ImageView>(R.id.image_view)
        private val mediaTypeGif = itemView.requireView<GifImageView>(R.id.media_type_gif)
        private val mediaTypeIcon = itemView.requireView<ImageView>(R.id.media_type_icon)

        override fun setImage(imageData: ArticleImageData?) {
            imageView.bindOrHide(imageData) { articleImageData ->
                Picasso.get().load(articleImageData.url)
                        .fit().centerCrop()
                        .placeholder(R.drawable.image_placeholder)
                        .into(this)
            }
        }

        /**
         * For IMAGE, takeIf yields null when imageCount is 1 or less, which skips both let and
         * also, so the elvis supplies two nulls. With 3 images it yields the photo-library icon
         * and makes the image open the gallery stream. VIDEO shows only the animated equalizer.
         */
        override fun setMediaType(type: MediaType?, imageCount: Int, duration: Int?) {
            val (gifDrawable, iconDrawable) = when (type) {
                MediaType.IMAGE -> {
                    imageCount.takeIf { it > 1 }
                            ?.let { Pair(null, context.findDrawable(R.drawable.ic_photo_library_white_24dp)) }
                            ?.also { imageView.setOnClickListener { presenter?.launchImageStream() } }
                            ?: Pair(null, null)
                }
                MediaType.VIDEO -> Pair(context.findDrawable(R.drawable.equalizer_gif), null)
                else -> Pair(null, null)
            }

            mediaTypeGif.bindOrHide(gifDrawable) { setImageDrawable(it) }
            mediaTypeIcon.bindOrHide(iconDrawable) { setImageDrawable(it) }
        }
    }

    class Full(itemView: View) : ArticleTeaseViewHolder(itemView) {
        private val imageView = itemView.requireView<AspectImageView>(R.id.image_view)
        private val mediaTypeGif = itemView.requireView<GifImageView>(R.id.media_type_gif)
        private val mediaTypeIcon = itemView.requireView<ImageView>(R.id.media_type_icon)
        private val mediaTypeText = itemView.requireView<TextView>(R.id.media_type_text)

        override fun setImage(imageData: ArticleImageData?) {
            // The ratio is clamped to the companion's 9/16 to 4/3 range before loading. A ratio of
            // 2.0 becomes 1.333, 0.5 becomes 0.5625, 1.0 passes unchanged, and a null ratio stays
            // null.
            imageView.bindOrHide(imageData) { aspectImageData ->
                val minMax = aspectImageData.ratio?.let { MathUtils.clamp(it, MIN_IMAGE_RATIO, MAX_IMAGE_RATIO) }
                loadImage(aspectImageData.url, minMax)
            }
        }

        override fun setMediaType(type: MediaType?, imageCount: Int, duration: Int?) {
            // The image rule matches Condensed, plus a pluralised photo count text. For example, 5
            // images picks the gallery_header_photo plural for 5 with "5" as its argument.
            val (gifDrawable, iconDrawable, mediaText) = when (type) {
                MediaType.IMAGE -> {
                    imageCount.takeIf { it > 1 }
                            ?.let {
                                val text = context.resources.getQuantityString(R.plurals.gallery_header_photo, it, it.toString())
                                Triple(null, context.findDrawable(R.drawable.ic_photo_library_white_24dp), text)
                            }
                            ?.also { imageView.setOnClickListener { presenter?.launchImageStream() } }
                            ?: Triple(null, null, null)
                }
                MediaType.VIDEO -> {
                    // A null duration leaves the text null. Under an hour getStringForTime gives
                    // minutes and seconds, so 95 seconds renders as 01:35, and here the leading
                    // zero is kept.
                    val text = duration?.let {
                        val builder = StringBuilder()
                        // This duration arrives in seconds and is scaled to milliseconds, as in
                        // the Video holder.
                        Util.getStringForTime(builder, Formatter(builder, Locale.getDefault()), duration.toLong() * 1000)
                    }
                    Triple(context.findDrawable(R.drawable.equalizer_gif), null, text)
                }
                else -> Triple(null, null, null)
            }

            mediaTypeGif.bindOrHide(gifDrawable) { setImageDrawable(it) }
            mediaTypeIcon.bindOrHide(iconDrawable) { setImageDrawable(it) }
            mediaTypeText.bindOrHide(mediaText) { text = it }
        }
    }

    /**
     * Runs an inline muted preview. The player is lent through PlayableTease.setPlayer and taken
     * back by relinquishPlayer, while the media source and formatted duration stay stored across
     * those loans until detach.
     */
    class Video(itemView: View) : ArticleTeaseViewHolder(itemView),
            PlayerScrollListener.PlayableTease {

        private val mediaTypeText = itemView.requireView<TextView>(R.id.media_type_text)
        private val mediaTypeGif = itemView.requireView<GifImageView>(R.id.media_type_gif)

        private val dimmerView = itemView.requireView<View>(R.id.dimmer_view)
        private val textureView = itemView.requireView<TextureView>(R.id.texture_surface)
        private val imageView = itemView.requireView<ImageView>(R.id.image_view)

        /**
         * Non-null only while a player is lent to this holder. relinquishPlayer clears it,
         * including when endPreview runs.
         */
        private var player: SimpleExoPlayer? = null
        private var mediaSource: MediaSource? = null
        /**
         * Kept so endPreview can rebuild the click-to-watch text after the preview ends.
         */
        private var duration: String? = null

        /**
         * playable picks the autoplay wording with the equalizer animation, or the click-to-watch
         * wording with a play icon. Either form falls back to a string without a duration when
         * durationString is null.
         */
        private fun setDurationText(durationString: String?, playable : Boolean) {
            if (playable) {
                mediaTypeGif.setImageResource(R.drawable.equalizer_gif)
                mediaTypeText.text = durationString
                        ?.let { context.getString(R.string.stream_video_duration, it) }
                        ?: context.getString(R.string.stream_video)
            } else {
                mediaTypeGif.setImageResource(R.drawable.play_video)
                mediaTypeText.text = durationString
                        ?.let { context.getString(R.string.click_to_watch_duration, it) }
                        ?: context.getString(R.string.click_to_watch)
            }
        }

        override fun setMediaType(type: MediaType?, imageCount: Int, duration: Int?) {
            // For 95 seconds, getStringForTime gives 01:35 and the leading 0 is dropped, giving
            // 1:35. For 600 seconds it gives 10:00, which stays as is because it does not start
            // with 0.
            if (duration != null && duration > 0) {
                val builder = StringBuilder()
                this.duration = Util.getStringForTime(builder, Formatter(builder, Locale.getDefault()), (duration * 1000).toLong()).let {
                    if (it.getOrNull(0) == '0') it.substring(1, it.length) else it
                }
            }

            // The first wording depends only on the autoplay setting, not on whether the hosting
            // activity allows autoplay.
            setDurationText(durationString = this.duration, playable = ExoUtils.getAutoPlay(context))
        }

        override fun setImage(imageData: ArticleImageData?) {

            // Only a non-null URL hides the dimmer and shows the poster. Because endPreview makes
            // the dimmer visible, a rebind with an image is what lets setPlayer accept a player
            // again.
            imageData?.url?.let {
                dimmerView.visibility = View.GONE
                imageView.visibility = View.VISIBLE
                Picasso.get()
                .load(it)
                .placeholder(R.drawable.image_placeholder)
                .into(imageView)
            }

            // playWhenReady is cleared first, so the lent player stops advancing while the full
            // video screen opens.
            imageView.setOnClickListener {
                player?.playWhenReady = false
                presenter?.launchVideoStream()
            }
        }

        override fun setVideoUrl(videoUrl: String?) {
            videoUrl?.let {
                mediaSource = ExoUtils.buildMediaSource(context, it, null)
            }

            // When no player is held yet, play does nothing, and the mediaSource stored above is
            // used once setPlayer supplies a player.
            play(player, mediaSource)

                textureView.setOnClickListener {
                    presenter?.launchVideoStream()
                }
        }

        /**
         * Returns the player and drops the media source, so a later bind must supply a video URL
         * again before a preview can play.
         */
        override fun detach() {
            super.detach()
            relinquishPlayer()
            mediaSource = null
        }

        private fun play(player: SimpleExoPlayer?, mediaSource: MediaSource?) {
            val autoplay = ExoUtils.getAutoPlay(context)

            // Any context that is not a PlayerActivity counts as no autoplay. Both that activity's
            // autoPlay and the ExoUtils setting must be true, and both player and source must be
            // non-null.
            val autoplayMatchesContext = (context as? PlayerActivity)
                    ?.run { autoPlay && autoplay }
                    ?: false

            if (autoplayMatchesContext && player != null && mediaSource != null) {
                player.setVideoTextureView(textureView)
                // The listener lets the first rendered frame hide the poster and start the preview
                // timer. The volume is set to 0 so the preview plays muted.
                player.addVideoListener(videoListener)
                player.volume = 0f
                player.prepare(mediaSource)
                player.playWhenReady = true
            }
        }

        override val view: View get() = itemView

        override fun setPlayer(player: SimpleExoPlayer) {
            // A visible dimmer means this item's preview has already run out, so the offered
            // player is ignored and not replayed.
            if (dimmerView.visibility != View.VISIBLE) {
                this.player = player
                play(player, mediaSource)
            }
        }

        override fun relinquishPlayer() {
            // The pending endPreview is cancelled first so it cannot fire after this holder lets
            // go. The player is then stopped and loses this holder's listener, and the poster
            // image is shown again.
            itemView.removeCallbacks(endPreview)
            player?.also {
                it.stop()
                it.removeVideoListener(videoListener)
            }
            imageView.visibility = View.VISIBLE
            player = null
        }

        private val videoListener = object : VideoListener {
            override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {}

            // Runs once video is actually on screen. It hides the still image and schedules
            // endPreview 10000 ms later.
            override fun onRenderedFirstFrame() {
                imageView.visibility = View.GONE
                itemView.postDelayed(endPreview, 10_000L)
            }
        }

        private val endPreview = Runnable {
            // Acts only if a player is still held. The dimmer it shows blocks setPlayer, so the
            // item does not preview again until setImage with a URL hides the dimmer.
            player?.also {
                relinquishPlayer()
                imageView.visibility = View.VISIBLE
                dimmerView.visibility = View.VISIBLE
                setDurationText(duration, false)
            }
        }

    }

    /**
     * Re-finds the title and description ids into its own fields. These are the same views the
     * base uses, so its setTitle and setDescription overrides write to them instead of the base
     * ones.
     */
    class Audio(itemView: View) : ArticleTeaseViewHolder(itemView) {
        private val imageView = itemView.requireView<ImageView>(R.id.image_view)
        private val titleView = itemView.requireView<TextView>(R.id.title)
        private val descriptionView = itemView.requireView<TextView>(R.id.description)

        private val audioPlayFrame = itemView.requireView<FrameLayout>(R.id.audio_play_frame)
        private val audioPlayBackground = itemView.requireView<ImageView>(R.id.audio_play_background)
        private val audioPlayIcon = itemView.requireView<ImageView>(R.id.audio_play_icon)

        /**
         * Built during construction, after the view fields above, using the app tinter's colour at
         * that moment. Later setTint calls do not rebuild it.
         */
        private val icon = getIcon()

        private val newBgDims = context.resources.getDimension(R.dimen.large_audio_tease_background).toInt()
        private val newIconDims = context.resources.getDimension(R.dimen.large_audio_tease_icon).toInt()

        private var mediaType: MediaType? = null

        private fun getIcon(): SpannableString {
            // The ImageSpan replaces the single space from index 0 to 1 and draws within the
            // bounds set from the intrinsic size. If the drawable is null the result is empty, so
            // titles then begin with just the two spaces.
            val icon = AppThemeTinter.getDrawable(context, R.drawable.ic_volume_up_white_18dp, MobileLocalNews.getAppThemeTinter().color)
            icon?.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
            return when (icon) {
                null -> SpannableString("")
                else -> SpannableString(" ").also { it.setSpan(ImageSpan(icon), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
            }
        }

        override fun setTint(tint: Int) {
            super.setTint(tint)
            AppThemeTinter.colorizeImageView(audioPlayIcon, tint)
        }

        /**
         * The play frame is shown for any type passed, and taps on either the frame or the image
         * launch audio.
         */
        override fun setMediaType(type: MediaType?, imageCount: Int, duration: Int?) {
            mediaType = type
            audioPlayFrame.visibility = View.VISIBLE
            audioPlayFrame.setOnClickListener { presenter?.launchAudio() }
            imageView.setOnClickListener { presenter?.launchAudio() }
        }

        override fun setImage(imageData: ArticleImageData?) {
            imageView.bindOrHide(imageData, true) {
                Picasso.get()
                        .load(it.url)
                        .fit().centerCrop()
                        .into(this)
            }

            // With no image URL, the play background and icon are resized to the large tease
            // dimensions, and the icon is centred in the frame.
            if (imageData?.url == null) {
                audioPlayBackground.layoutParams = FrameLayout.LayoutParams(newBgDims, newBgDims)
                audioPlayIcon.layoutParams = FrameLayout.LayoutParams(newIconDims, newIconDims).apply { gravity = Gravity.CENTER }
            }
        }

        override fun setTitle(title: String?) {
            titleView.bindOrHide(title) {
                text = SpannableStringBuilder()
                        .append(icon)
                        .append("  ")
                        .append(it)
            }
        }

        override fun setDescription(description: String?, duration: Int?) {
            descriptionView.bindOrHide(description) {
                val newDescription = StringBuilder().apply {
                    // Seconds are shown as rounded minutes. 150 s gives 2.5, which rounds to 3 and
                    // produces "3 min - " before the text. 89 s gives 1 and 20 s gives 0. A null
                    // or non-positive duration adds no prefix.
                    if (duration != null && duration > 0) {
                        append((Math.round(duration.toFloat() / 60)).toString())
                        append(" min - ")
                    }
                    append(it)
                }
                text = newDescription
            }
        }

        /**
         * Only the click listeners are cleared here.
         */
        override fun detach() {
            audioPlayFrame.setOnClickListener(null)
            imageView.setOnClickListener(null)
        }
    }

    /**
     * Defaults for variants without inline video: the URL is ignored and detach does nothing.
     * Video and Audio override detach.
     */
    override fun setVideoUrl(videoUrl: String?) {}
    override fun detach() {}

    companion object {
        /**
         * Bounds for the Full image ratio, 4/3 ≈ 1.333 and 9/16 = 0.5625. Wider images are cropped
         * to 4:3 and taller ones are limited to 9:16.
         */
        private const val MAX_IMAGE_RATIO = 4f /  3f
        private const val MIN_IMAGE_RATIO = 9f / 16f
    }
}

// Finds a child view of the expected type, failing with a descriptive message when it is missing.
private inline fun <reified T : View> View.requireView(id: Int): T =
        findViewById<View>(id) as? T
                ?: throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}")
