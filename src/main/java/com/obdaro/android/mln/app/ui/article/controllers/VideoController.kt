/*
 * Drives an inline video card in an article stream. It binds an article's still image and video
 * URL, borrows a shared PlayerContainer when one is handed in, and prepares the player with either
 * the plain media source or one wrapped with a VAST pre-roll. setActive(true) requests the
 * pre-roll, and its response or failure prepares the player again, while playMedia wraps the
 * source itself when a VAST URI is already held. Listeners on the player, the video size, the ads
 * source and the IMA ad events switch the still, shutter, spinner, error, controller and
 * ad-overlay views. bind comes first, because the ad mediator is only created there, and
 * removePlayer and unbind release the player and per-article state.
 */
package com.obdaro.android.mln.app.ui.article.controllers

import android.content.res.Resources
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.support.constraint.ConstraintLayout
import android.support.constraint.Group
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdMediator
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.app.ui.stream.video.DefaultVideoAdsListener
import com.obdaro.android.mln.app.ui.stream.video.PlayerContainer
import com.obdaro.android.mln.app.ui.stream.video.interfaces.Playable
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.articles.web.ArticleStreamActivity
import com.obdaro.android.mln.video.ExoUtils
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.util.Articles
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.SubtitleView
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import com.squareup.picasso.Picasso
import pl.droidsonroids.gif.GifImageView
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber
import java.io.IOException
import java.util.Formatter
import java.util.Locale
import java.util.NoSuchElementException

/**
 * Owns no player of its own: it only holds a reference to a PlayerContainer passed into
 * setPlayerContainer or resumeMedia, and removePlayer drops that reference.
 */
class VideoController(nativeView: View) : NativeController(nativeView), Playable {
    private val constraintLayout: ConstraintLayout = nativeView.findRequiredView(R.id.constraint_layout)
    private val videoFrame: AspectRatioFrameLayout = nativeView.findRequiredView(R.id.video_frame)
    private val subtitleView: SubtitleView = videoFrame.findRequiredView(R.id.subtitle_view)
    private val shutter: View = videoFrame.findRequiredView(R.id.shutter)
    private val errorGroup: Group = nativeView.findRequiredView(R.id.error_group)
    private val errorGifView: GifImageView = nativeView.findRequiredView(R.id.error_gif_surface)
    private val errorFace: TextView = nativeView.findRequiredView(R.id.error_sad_face)
    private val errorMessage: TextView = nativeView.findRequiredView(R.id.error_message)
    private val controllerView: PlayerControlView = nativeView.findRequiredView(R.id.controller)
    private val durationView: TextView = controllerView.findRequiredView(R.id.duration)
    private val ccButton: ImageButton = controllerView.findRequiredView(R.id.closed_caption)
    private val fullscreenButton: ImageView = controllerView.findRequiredView(R.id.fullscreen_button)
    /**
     * Next and previous are hidden once at construction, and nothing in this class shows them
     * again.
     */
    private val nextButton: ImageButton = controllerView.findRequiredView<ImageButton>(R.id.next).apply { visibility = View.GONE }
    private val prevButton: ImageButton = controllerView.findRequiredView<ImageButton>(R.id.previous).apply { visibility = View.GONE }
    private val playButton: ImageView = controllerView.findRequiredView(R.id.exo_play)
    private val pauseButton: ImageView = controllerView.findRequiredView(R.id.exo_pause)
    private val adOverlay: FrameLayout = nativeView.findRequiredView(R.id.ad_overlay)
    /**
     * Exposed unchanged through getAdBits.
     */
    private val adOverlayBits = ExoUtils.AdOverlayBits(adOverlay, R.id.ad_overlay, constraintLayout, R.id.video_frame, constraintLayout)
    private val videoSpinner: ProgressBar = nativeView.findRequiredView(R.id.video_spinner)
    private val stillGroup: Group = nativeView.findRequiredView(R.id.still_group)
    private val stillView: ImageView = nativeView.findRequiredView(R.id.still_image)
    private val stillIcon: ImageView = nativeView.findRequiredView(R.id.still_play_icon)
    /**
     * Reused by remainingTime on every duration tick instead of allocating a new formatter per
     * tick; the formatter writes into this builder using the default locale.
     */
    private val formatBuilder: StringBuilder = StringBuilder()
    private val formatter: Formatter = Formatter(formatBuilder, Locale.getDefault())

    /**
     * Set only after a successful pre-roll response; while it is non-null, requestVastAd skips the
     * request and playMedia wraps the content source with ads.
     */
    private var vastUri: Uri? = null
    /**
     * Assigned in bind, so requestVastAd, reached through setActive(true), throws if it runs
     * before the first bind.
     */
    private lateinit var videoAdMediator: AdMediator<AdResponse.Video>
    private var playerContainer: PlayerContainer? = null
    private var mediaSource: MediaSource? = null
    private var mediaSourceUrl: String? = null
    private var adsMediaSource: AdsMediaSource? = null
    private var adSubscription: Subscription? = null
    private var article: Article? = null
    private var subcategory: Subcategory? = null
    /**
     * Last activation state applied, so repeated setActive calls with the same value do nothing.
     */
    private var isActive = false

    override fun bind(article: Article, subcategory: Subcategory) {
        super.bind(article, subcategory)
        this.article = article
        this.subcategory = subcategory
        configureTitle(titleView, article.title)
        val adTargeting = AdTargeting.fromSubcategory(subcategory, MobileLocalNews.getDetectedLocation())
        // Asks for an ad slot sized to a 16:9 box across the full screen width, with integer
        // division; a width of 1080 gives 9720 / 16 = 607.
        val width = Resources.getSystem().displayMetrics.widthPixels
        val height = (width * 9) / 16
        videoAdMediator = MobileLocalNews.getAdModule().manager.createVideoMediator(ContextId.MEDIA, adTargeting.copy(size = AdTargeting.Size(width, height)))
        val context = nativeView.context
        // When the article has no image media, the default still URL from resources is used
        // instead.
        val imageUrl = article.getMedia(MediaItem.MediaType.IMAGE).firstOrNull()?.entry?.url
                ?: context.getString(R.string.default_video_still)
        // Stays null when the article has no video media, and playMedia then shows the error view.
        mediaSourceUrl = article.getMedia(MediaItem.MediaType.VIDEO).firstOrNull()?.entry?.url
        Picasso.get().load(imageUrl).placeholder(R.drawable.image_placeholder).into(stillView)
    }

    override fun setActive(shouldBeActive: Boolean) {
        super.setActive(shouldBeActive)
        // Only a real transition does work, so the ad is requested once per activation rather than
        // on every call.
        if (shouldBeActive == isActive) return
        if (!shouldBeActive) {
            // Clearing the overlay's children removes any ad UI before playback is paused.
            adOverlay.removeAllViews()
            pauseMedia()
        } else {
            requestVastAd()
        }
        isActive = shouldBeActive
    }

    override fun unbind() {
        super.unbind()
        // The player is stopped and detached before the media references below are dropped.
        removePlayer()
        // Cancelling here keeps a late pre-roll response from setting adsMediaSource or vastUri on
        // this controller after it is rebound to another article.
        adSubscription?.unsubscribe()
        adSubscription = null
        mediaSource = null
        mediaSourceUrl = null
        vastUri = null
        adsMediaSource = null
    }

    override fun setCardMode(shouldBeCard: Boolean, footerListener: View.OnClickListener) {
        // Does nothing when the mode is unchanged.
        if (shouldBeCard == isCardMode()) return
        when {
            shouldBeCard -> {
                cardModePaddingView.visibility = View.VISIBLE
                // In card mode, taps on the still go to the footer listener; the still keeps it
                // until setPlayerContainer or removePlayer replaces its listener.
                stillView.setOnClickListener(footerListener)
                nativeView.setOnClickListener(footerListener)
            }
            !shouldBeCard -> {
                cardModePaddingView.visibility = View.GONE
                nativeView.setOnClickListener(null)
            }
        }
        setCardMode(shouldBeCard)
    }

    override fun setPlayerContainer(playerContainer: PlayerContainer, autoPlay: Boolean, withAudio: Boolean) {
        Timber.d("Setting playerContainer in ${article?.title}")
        // Compared by equality: a different container replaces the held reference, and an equal
        // one is kept.
        when (this.playerContainer) {
            playerContainer -> {
                Timber.d("Held playerContainer is the same as the new one.")
                stillView.setOnClickListener { resumeMedia(playerContainer) }
            }
            else -> this.playerContainer = playerContainer
        }
        // All wiring below runs for both new and repeated containers: texture parent, player
        // listener, controller, click handling, audio, video size listener and subtitle output.
        playerContainer.viewHolderAttached()
        playerContainer.setTextureParent(videoFrame)
        playerContainer.addListener(playerEventListener)
        playerContainer.controller = controllerView
        playerContainer.textureView.setOnClickListener(controllerListener)
        playerContainer.enableAudio()
        fullscreenButton.setOnClickListener { launchFullscreen() }
        controllerView.player = playerContainer.player
        playerContainer.player.addVideoListener(videoListener)
        playerContainer.player.addTextOutput(subtitleView)
        // Tapping the still hides it and starts playback through playMedia.
        stillView.setOnClickListener {
            showStill(false)
            playMedia()
        }
    }

    override fun playMedia() {
        // When the player is already set to play, only the overlays are hidden; the source is not
        // rebuilt and no view event is recorded.
        if (playerContainer?.player?.playWhenReady == true) {
            showController(false)
            showStill(false)
            return
        }
        // A view event is recorded only when both a subcategory and a video URL are present, and
        // the article title falls back to the URL.
        subcategory?.let { subcat ->
            mediaSourceUrl?.let { url ->
                recordViewEvent(subcat.parent, subcat, article?.title ?: url, MediaItem.MediaType.VIDEO)
            }
        }
        showController(false)
        // Rebuilt from the URL on every call that gets past the early return.
        mediaSource = mediaSourceUrl?.let { url ->
            ExoUtils.buildMediaSource(titleView.context, url)
        }
        // The ads wrapper is built only when both a content source and a VAST URI exist; when
        // ExoUtils returns null, the plain source is used.
        adsMediaSource = mediaSource?.let { source ->
            vastUri?.let { vast ->
                ExoUtils.buildAdsMediaSource(titleView.context, source, vast, adOverlay, playerContainer?.bandwidthMeter, adEventListener)
                        ?.apply { addEventListener(Handler(Looper.getMainLooper()), adsListener) }
            }
        }
        val mediaOrAds = adsMediaSource ?: mediaSource
        if (mediaOrAds != null) {
            playerContainer?.player?.prepare(adsMediaSource ?: mediaSource)
            // Caption state follows the container's ccOn flag; when captions are off, any cues
            // already shown are cleared.
            if (playerContainer?.ccOn == true) {
                enableCC(true)
            } else {
                subtitleView.setCues(null)
                enableCC(false)
            }
            playerContainer?.player?.playWhenReady = true
            showStill(false)
        } else {
            showStill(false)
            showError(true)
            showVideoSpinner(false)
        }
    }

    override fun resumeMedia(playerContainer: PlayerContainer, autoPlay: Boolean) {
        // A null mediaSource means playMedia has not built a source for this binding, so the still
        // stays up and only the controller is hidden.
        if (mediaSource == null) {
            showController(false)
            return
        }
        // A different container goes through the full setup with audio on, and the autoPlay flag
        // is passed through.
        if (this.playerContainer != playerContainer) {
            setPlayerContainer(playerContainer, autoPlay, true)
            return
        }
        this.playerContainer = playerContainer
        playerContainer.setTextureParent(videoFrame)
        // Reattach the click listener and subtitle output to the held player
        playerContainer.textureView.setOnClickListener(controllerListener)
        playerContainer.player.addTextOutput(subtitleView)
        configureCCButton()
        // A paused player shows the controller; a playing one hides it along with the still
        if (!playerContainer.player.playWhenReady) showController(true) else {
            showController(false)
            showStill(false)
        }
    }

    override fun pauseMedia() {
        // The player stays prepared, so playback can resume from the same position; the still
        // covers the frame meanwhile.
        playerContainer?.player?.playWhenReady = false
        showStill(true)
    }

    override fun removePlayer() {
        playerContainer?.let {
            // Stopping the player and removing this controller's listener, surface and subtitle
            // output lets the shared player be handed to another card.
            with(it.player) {
                stop()
                removeVideoListener(videoListener)
                clearVideoSurface()
                removeTextOutput(subtitleView)
            }
            // Container state is reset to position 0 with no error and no controller before the
            // reference is dropped.
            it.errored = false
            it.viewHolderDetached()
            it.removeListener(playerEventListener)
            it.currentPosition = 0
            it.controller = null
        }
        with(fullscreenButton) { setOnClickListener(null) }
        ccButton.setOnClickListener(null)
        controllerView.player = null
        stillView.setOnClickListener(null)
        playerContainer = null
        showError(false)
        showController(false)
        // The shutter hides any stale frame; videoListener hides it again when the next first
        // frame is rendered.
        showShutter(true)
        showStill(true)
    }

    /**
     * Width and height are read from the still image's laid-out size, so both are 0 before layout.
     */
    fun getVideoHeight() = stillView.height

    fun getVideoWidth() = stillView.width

    fun getTitle() = article?.title

    fun getShareData(): Shareable.Share? = article?.let { Articles.getShareData(it) }

    fun getAdBits() = adOverlayBits

    private fun launchFullscreen() {
        (nativeView.context as? ArticleStreamActivity)?.run { launchFullscreen(false) }
    }

    private fun updateDuration() {
        // Removing any pending tick first ensures that only one update chain is ever posted.
        durationView.removeCallbacks(updateDurationAction)
        val player = playerContainer?.player
        // Runs only while the controller is visible, so hiding it ends the chain;
        // showController(true) restarts it when the controller was not already shown.
        player?.takeIf { controllerView.visibility == View.VISIBLE }?.let {
            val position = it.currentPosition
            // While playing, the next tick is aligned to the next whole second of position: at
            // 12345 ms it waits 655 ms, and at 12900 ms the 100 ms remainder is under 200, so it
            // waits 1100 ms. When paused or not ready, it waits 1000 ms.
            val delayMs = if (it.playWhenReady && it.playbackState == Player.STATE_READY) {
                (1000 - position % 1000).let { remainder -> if (remainder < 200) remainder + 1000 else remainder }
            } else 1000L
            durationView.text = it.remainingTime(position)
            durationView.postDelayed(updateDurationAction, delayMs)
        }
    }

    /**
     * Shows the time left, as duration minus the current position.
     */
    private fun SimpleExoPlayer.remainingTime(position: Long): String = Util.getStringForTime(formatBuilder, formatter, duration - position)

    private fun configureCCButton() {
        // A non-negative ccIndex on the container means a caption track is available; a null or
        // negative index hides the button.
        if (playerContainer?.ccIndex?.takeIf { it >= 0 } != null) {
            showCC(true)
            if (playerContainer?.ccOn == true) enableCC(true)
            // The button toggles the container's ccOn flag and then updates the icon to match.
            ccButton.setOnClickListener {
                playerContainer?.toggleCC()
                if (playerContainer?.ccOn == true) enableCC(true) else enableCC(false)
            }
        } else {
            showCC(false)
        }
    }

    /**
     * Changes only the icon, white for on and grey for off; captions themselves are switched by
     * the container's toggleCC.
     */
    private fun enableCC(shouldEnable: Boolean) {
        ccButton.setImageResource(
                if (shouldEnable) R.drawable.ic_closed_caption_white
                else R.drawable.ic_closed_caption_grey
        )
    }

    private fun showCC(shouldShow: Boolean) {
        ccButton.setViewVisible(shouldShow)
    }

    private fun showStill(shouldShow: Boolean) {
        // The group and each member view are all set, so they stay in step.
        stillGroup.setViewVisible(shouldShow)
        stillView.setViewVisible(shouldShow)
        stillIcon.setViewVisible(shouldShow)
    }

    fun showController(shouldShow: Boolean) {
        when {
            shouldShow -> {
                // Requests to show the controller are ignored while the player is buffering.
                if (playerContainer?.player?.let { it.playbackState == Player.STATE_BUFFERING } == true) return
                // Captured before show() so the duration loop starts only when the controller goes
                // from hidden to shown.
                val wasVisible = controllerView.isShown
                // The play and pause buttons are set from the container's playing() state before
                // the controller appears.
                if (playerContainer?.playing() == true) {
                    playButton.visibility = View.GONE
                    pauseButton.visibility = View.VISIBLE
                } else {
                    pauseButton.visibility = View.GONE
                    playButton.visibility = View.VISIBLE
                }
                controllerView.show()
                if (!wasVisible) updateDuration()
            }
            else -> controllerView.hide()
        }
    }

    private fun showError(shouldShow: Boolean) {
        when {
            shouldShow -> {
                // Showing the error also hides the still, the controller and the spinner, so only
                // the error artwork and message remain.
                errorGifView.setImageResource(R.drawable.video_error_bg)
                showStill(false)
                showController(false)
                showVideoSpinner(false)
            }
            else -> {
                // Hiding the error clears any tap listener left on the error image.
                errorGifView.setOnClickListener(null)
            }
        }
        errorGroup.setViewVisible(shouldShow)
        errorGifView.setViewVisible(shouldShow)
        errorFace.setViewVisible(shouldShow)
        errorMessage.setViewVisible(shouldShow)
    }

    private fun showVideoSpinner(shouldShow: Boolean) = videoSpinner.setViewVisible(shouldShow)

    private fun showShutter(shouldShow: Boolean) = shutter.setViewVisible(shouldShow)

    private fun showAdOverlay(shouldShow: Boolean) = adOverlay.setViewVisible(shouldShow)

    private fun requestVastAd() {
        when {
            // A pre-roll is requested at most once per binding; unbind clears vastUri so the next
            // binding can request again.
            vastUri != null -> {
                Timber.w("Controller for ${article?.title} has vast uri. Not requesting again.")
                return
            }
        }
        Timber.d("requesting vast preroll for ${article?.title}")
        val context = nativeView.context
        // Any earlier request is cancelled, so only the newest response updates state.
        adSubscription?.unsubscribe()
        // toSingle turns an empty result into a NoSuchElementException, which onErrorReturn below
        // treats as no ad fill.
        adSubscription = videoAdMediator.request(context).toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    Timber.d("Obtained pre-roll response")
                    // When playMedia has already built a content source, the player is prepared
                    // again right away with the ad-wrapped source; otherwise only vastUri is
                    // stored for playMedia to use later.
                    mediaSource?.let { mediaSource ->
                        adsMediaSource = ExoUtils.buildAdsMediaSource(context, mediaSource, it.vastTagUri, adOverlay, playerContainer?.bandwidthMeter, adEventListener)
                                .apply { addEventListener(Handler(Looper.getMainLooper()), adsListener) }
                        playerContainer?.player?.prepare(adsMediaSource)
                    }
                    vastUri = it.vastTagUri
                }.onErrorReturn {
                    when (it) {
                        is NoSuchElementException -> Timber.w("No Ad fill found for pre-roll")
                        else -> Timber.e(it, "Error when attempting to request pre-roll")
                    }
                    adsMediaSource = null
                    vastUri = null
                    mediaSource?.let { playerContainer?.player?.prepare(it) }
                }.subscribe()
    }

    /**
     * GONE rather than INVISIBLE, so hidden views take no space in the layout.
     */
    private fun View.setViewVisible(shouldShow: Boolean) {
        visibility = when {
            shouldShow -> View.VISIBLE
            else -> View.GONE
        }
    }

    private val playerEventListener = object : Player.DefaultEventListener() {
        override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {
            // Tracks change as playback moves between the ad and the content, so the overlay is
            // shown only while an ad is playing.
            when (playerContainer?.player?.isPlayingAd) {
                true -> showAdOverlay(true)
                else -> showAdOverlay(false)
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            // Any playback error shows the error view, and the cause is logged by error type.
            showError(true)
            when (error.type) {
                ExoPlaybackException.TYPE_SOURCE -> Timber.e("TYPE_SOURCE: " + error.sourceException.message)
                ExoPlaybackException.TYPE_RENDERER -> Timber.e("TYPE_RENDERER: " + error.rendererException.message)
                ExoPlaybackException.TYPE_UNEXPECTED -> Timber.e("TYPE_UNEXPECTED: " + error.unexpectedException.message)
            }
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // The spinner appears only while buffering and only when the error view is not
            // visible.
            showVideoSpinner(playbackState == Player.STATE_BUFFERING && errorGroup.visibility != View.VISIBLE)
            when {
                playWhenReady -> {
                    playButton.visibility = View.GONE
                    pauseButton.visibility = View.VISIBLE
                    // While playing, the controller hides itself after 4 seconds; when paused, a
                    // timeout of 0 keeps it up and it is shown.
                    controllerView.showTimeoutMs = 4000
                }
            }
            when {
                !playWhenReady -> {
                    pauseButton.visibility = View.GONE
                    playButton.visibility = View.VISIBLE
                    controllerView.showTimeoutMs = 0
                    showController(true)
                }
            }
            when (playbackState) {
                // At the end of playback the controller is shown, and in the ended or idle state
                // it no longer auto-hides.
                Player.STATE_ENDED -> showController(true)
            }
            when (playbackState) {
                Player.STATE_ENDED, Player.STATE_IDLE -> controllerView.showTimeoutMs = 0
            }
        }
    }

    private val videoListener: VideoListener = object : VideoListener {
        override fun onRenderedFirstFrame() {
            // The first rendered frame removes the shutter and the controller, so the video itself
            // is visible.
            showController(false)
            showShutter(false)
        }

        override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
            // The ratio accounts for non-square pixels, and a height of 0 falls back to 1. For
            // 1280x720 the ratio equals 16/9, so the width is fixed; for 640x480 the ratio is
            // 1.33, which is narrower than 16/9, so the height is fixed.
            val widthHeightRatio = when (height) {
                0 -> 1f
                else -> (width * pixelWidthHeightRatio) / height
            }
            when {
                16f / 9f > widthHeightRatio -> videoFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
                else -> videoFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            }
            videoFrame.aspectRatio = widthHeightRatio
        }
    }

    /**
     * A tap on the video refreshes the caption button and shows the controller only when the
     * player is known not to be playing an ad; a missing player does nothing.
     */
    private val controllerListener: View.OnClickListener = View.OnClickListener {
        configureCCButton()
        when (playerContainer?.player?.isPlayingAd) {
            false -> showController(true)
            else -> {}
        }
    }

    private val adEventListener = AdEvent.AdEventListener {
        when (it.type) {
            // An IMA log event reporting an ad play error points the player's video output back at
            // the container's texture view, so content frames render there.
            AdEvent.AdEventType.LOG -> when (it.adData["type"]) {
                "adPlayError" -> playerContainer?.let { container ->
                    container.player.setVideoTextureView(container.textureView)
                }
            }
            else -> {}
        }
    }

    private val adsListener = object : DefaultVideoAdsListener {
        override fun onLoadError(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, loadEventInfo: MediaSourceEventListener.LoadEventInfo?, mediaLoadData: MediaSourceEventListener.MediaLoadData?, error: IOException?, wasCanceled: Boolean) {
            // Only ad load failures are handled here: the player is prepared again with the plain
            // content source, and other load errors pass through.
            when (error) {
                is AdsMediaSource.AdLoadException -> {
                    Timber.w("Ad Load Error: ${error.message}")
                    mediaSource?.let { media -> playerContainer?.player?.prepare(media) }
                }
            }
        }
    }

    /**
     * A single instance, so removeCallbacks in updateDuration matches the runnable that was
     * posted.
     */
    private val updateDurationAction = Runnable { updateDuration() }
}

// Finds a child view of the given type, failing with the id's resource name when it is missing or of another type
private inline fun <reified T : View> View.findRequiredView(id: Int): T =
        findViewById<View>(id) as? T
                ?: throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}")
