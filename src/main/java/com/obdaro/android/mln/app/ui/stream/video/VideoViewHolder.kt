/*
 * Binds one video card in a scrolling stream, turning presenter data into text, artwork and a
 * video or ads media source, and borrowing a shared PlayerContainer for playback. setVideo builds
 * the MediaSource, and playMedia needs it; setAd, if given a VAST uri, wraps that source in an
 * AdsMediaSource, which playMedia prefers. setPlayerContainer registers the player, event, video
 * and subtitle listeners and wires the texture, and removePlayer undoes each of these steps.
 * Between those calls the nested listeners drive the spinner, the controller timeout, the ad
 * overlay and the frame's aspect ratio. pauseMedia and stop save the playback position into the
 * presenter so a later playMedia can seek back to it.
 */
package com.obdaro.android.mln.app.ui.stream.video

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.support.constraint.ConstraintLayout
import android.support.constraint.Group
import android.support.transition.Fade
import android.support.transition.TransitionManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.util.DateUtils
import com.obdaro.android.mln.app.ui.stream.video.interfaces.Playable
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.video.ExoUtils
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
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
import com.google.android.gms.cast.MediaQueueItem
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.squareup.picasso.Picasso

import java.io.IOException
import java.util.Formatter
import java.util.Locale

import pl.droidsonroids.gif.GifImageView

import timber.log.Timber

/**
 * Acts as the presenter's VideoView and as a Playable and tintable row; the player state it holds
 * is only valid between a successful setPlayerContainer and removePlayer.
 */
class VideoViewHolder(itemView: View) :
    PresentableViewHolder<VideoPresenter.VideoView, VideoPresenter>(itemView),
    VideoPresenter.VideoView,
    Playable,
    StreamTintHook.Tintable {

    // Looks up a child view of the required type, failing loudly when the layout does not match
    private inline fun <reified T : View> View.findView(id: Int): T =
        findViewById<View>(id) as? T
            ?: throw IllegalStateException(
                "Unable to find view with id " + resources.getResourceEntryName(id) +
                        " and type " + T::class.java.simpleName
            )

    private val dimmerOverlay = itemView.findView<View>(R.id.overlay)
    private val videoFrame = itemView.findView<AspectRatioFrameLayout>(R.id.video_frame)
    /**
     * Looked up inside videoFrame rather than itemView, so the subtitle and shutter views must be
     * children of the video frame in the layout.
     */
    private val subtitleView = videoFrame.findView<SubtitleView>(R.id.subtitle_view)
    private val shutter = videoFrame.findView<View>(R.id.shutter)
    private val errorGroup = itemView.findView<Group>(R.id.error_group)
    private val errorGifView = itemView.findView<GifImageView>(R.id.error_gif_surface)
    private val controller = itemView.findView<PlayerControlView>(R.id.controller)
    private val durationView = controller.findView<TextView>(R.id.duration)
    private val ccButton = controller.findView<ImageButton>(R.id.closed_caption)
    /**
     * Hidden at construction, and nothing in this class makes the next or previous button visible
     * again.
     */
    private val nextButton = controller.findView<ImageButton>(R.id.next)
            .also { it.visibility = View.GONE }
    private val prevButton = controller.findView<ImageButton>(R.id.previous)
            .also { it.visibility = View.GONE }
    private val adOverlayParent = itemView.findView<ConstraintLayout>(R.id.constraint_container)
    private val adOverlay = itemView.findView<FrameLayout>(R.id.ad_overlay)
    /**
     * Kept for getAdBits; it carries the ad overlay, the ad overlay and video frame ids and the
     * constraint container, passed twice.
     */
    private val adOverlayBits = ExoUtils.AdOverlayBits(
        adOverlay,
        R.id.ad_overlay,
        adOverlayParent,
        R.id.video_frame,
        adOverlayParent
    )
    private val loadingSpinner = itemView.findView<ProgressBar>(R.id.loading_spinner)
    private val stillGroup = itemView.findView<Group>(R.id.still_group)
    private val stillView = itemView.findView<ImageView>(R.id.still_image)
    private val topicNameView = itemView.findView<TextView>(R.id.subcategory)
    private val titleView = itemView.findView<TextView>(R.id.title)
    private val contentView = itemView.findView<TextView>(R.id.content)
    private val showMore = itemView.findView<TextView>(R.id.show_button)
    private val dateView = itemView.findView<TextView>(R.id.pub_time)

    /**
     * SRC_IN keeps only the icon's shape and fills it with the parsed color, whatever the
     * drawable's own colors are.
     */
    private val shareButton =
        itemView.findView<ImageButton>(R.id.share)
            .also {
                it.setColorFilter(
                    PorterDuffColorFilter(
                        Color.parseColor("#ffFFFFFF"), PorterDuff.Mode.SRC_IN
                    )
                )
            }

    /**
     * Reused by remainingTime on every tick, so formatting the countdown does not create a new
     * builder or Formatter each second.
     */
    private val formatBuilder = StringBuilder()
    private val formatter = Formatter(formatBuilder, Locale.getDefault())

    /**
     * Set once playMedia has prepared the player and cleared by removePlayer; setPlayerContainer
     * uses it to choose between resuming and preparing again when the still is tapped.
     */
    private var prepared = false
    private var isContentExpanded = false
    private var shareData: Shareable.Share? = null
    /**
     * Non-null only after setPlayerContainer passes its error check, and set back to null by
     * removePlayer, so every later playerContainer?. call does nothing.
     */
    private var playerContainer: PlayerContainer? = null
    /**
     * Built in setVideo; while it is null, playMedia and setPlayerContainer show the error state
     * and resumeMedia only hides the controller.
     */
    private var mediaSource: MediaSource? = null
    /**
     * Non-null only when setAd received a VAST uri while a content source existed; playMedia
     * prepares it in place of mediaSource.
     */
    private var adsMediaSource: AdsMediaSource? = null
    private var mediaQueueItem: MediaQueueItem? = null
    private var titleString: String? = null

    private val playerEventListener: Player.EventListener = object : Player.DefaultEventListener() {
        override fun onTracksChanged(
            trackGroups: TrackGroupArray?,
            trackSelections: TrackSelectionArray?
        ) {
            // Shows the ad overlay only while the player reports an ad, so ad controls never cover
            // the main content.
            if (playerContainer?.player?.isPlayingAd == true) {
                adOverlay.visibility = View.VISIBLE
            } else {
                adOverlay.visibility = View.GONE
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            // The error view is shown before logging, so every error type reaches the user; only
            // the three listed types are logged.
            showError()
            when (error.type) {
                ExoPlaybackException.TYPE_SOURCE -> Timber.e("TYPE_SOURCE: " + error.sourceException.message)
                ExoPlaybackException.TYPE_RENDERER -> Timber.e("TYPE_RENDERER: " + error.rendererException.message)
                ExoPlaybackException.TYPE_UNEXPECTED -> Timber.e("TYPE_UNEXPECTED: " + error.unexpectedException.message)
            }
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // The spinner is suppressed while the error group is visible, so buffering after a
            // failure does not cover the error image.
            if (playbackState == Player.STATE_BUFFERING && errorGroup.visibility != View.VISIBLE) {
                showSpinner()
            } else {
                hideSpinner()
            }

            if (playWhenReady) {
                // Once playback is requested, the controller hides itself 4000 ms after it is last
                // shown.
                controller.showTimeoutMs = 4000
            }

            if (playbackState == Player.STATE_ENDED) {
                showController()
            }

            // In PlayerControlView a timeout of 0 means no auto-hide, so after the end or when
            // idle the controller stays on screen until hidden.
            if (playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE) {
                controller.showTimeoutMs = 0
            }
        }
    }

    private val videoListener: VideoListener = object : VideoListener {
        override fun onVideoSizeChanged(
            width: Int,
            height: Int,
            unappliedRotationDegrees: Int,
            pixelWidthHeightRatio: Float
        ) {
            // Uses the pixel ratio to get the displayed ratio, falling back to 1 when height is 0
            // to avoid dividing by zero; for example 640x480 at ratio 1 gives 1.33, under 16/9, so
            // the height is fixed, while 1920x800 gives 2.4 and fixes the width.
            val aspectRatio = if (height == 0) 1F
            else (width * pixelWidthHeightRatio) / height

            if (16 / 9F > aspectRatio) {
                videoFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
            } else {
                videoFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            }
            videoFrame.aspectRatio = aspectRatio
        }

        override fun onRenderedFirstFrame() {
            // The shutter hides the texture until real frames exist; removePlayer makes it visible
            // again for the next attach.
            shutter.visibility = View.GONE
        }
    }

    private val adsListener: MediaSourceEventListener = object : DefaultVideoAdsListener {
        override fun onLoadError(
            windowIndex: Int,
            mediaPeriodId: MediaSource.MediaPeriodId?,
            loadEventInfo: MediaSourceEventListener.LoadEventInfo?,
            mediaLoadData: MediaSourceEventListener.MediaLoadData?,
            error: IOException?,
            wasCanceled: Boolean
        ) {
            // An ad load failure re-prepares the player with the plain content source, so the
            // video plays without ads; any other load error is ignored here.
            if (error is AdsMediaSource.AdLoadException) {
                Timber.w("Ad Load Error: ${error.message}")
                playerContainer?.player?.prepare(mediaSource)
            }
        }
    }

    private val controllerListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            // A tap on the video enables audio and refreshes the caption button; the controller is
            // not shown during an ad or when no player is attached.
            playerContainer?.enableAudio()
            configureCCButton()
            if (playerContainer?.player != null && !playerContainer!!.player!!.isPlayingAd) {
                showController()
            }
        }
    }

    private val contentExpander = object : View.OnClickListener {
        // Animates the height change through the RecyclerView parent, so neighboring rows slide
        // instead of jumping.
        override fun onClick(v: View?) {
            (itemView.parent as? RecyclerView)
                ?.let { TransitionManager.beginDelayedTransition(it) }

            // Collapsed shows two lines and expanded has no limit; the text is reset from the
            // presenter in both cases so the new line limit takes effect.
            if (isContentExpanded) {
                contentView.maxLines = 2
                contentView.text = presenter?.content
                showMore.text = context.getString(R.string.show_more)
            } else {
                contentView.maxLines = Integer.MAX_VALUE
                contentView.text = presenter?.content
                showMore.text = context.getString(R.string.show_less)
            }
            isContentExpanded = !isContentExpanded
        }
    }

    private val updateDurationAction: Runnable = Runnable { updateDuration() }

    private fun updateDuration() {
        // Removing the pending runnable first keeps at most one update queued, however often this
        // is called.
        durationView.removeCallbacks(updateDurationAction)
        val player = playerContainer?.player
        // The loop continues only while the controller is visible, so hiding the controller stops
        // the countdown at the next tick.
        if (player != null && controller.visibility == View.VISIBLE) {
            val position = player.currentPosition
            var delayMs: Long
            if (player.playWhenReady && player.playbackState == Player.STATE_READY) {
                // Schedule the next update on the next whole second, at least 200 ms away
                delayMs = 1000 - position % 1000
                // For example, at position 12350 the delay is 650 ms, while at 12900 it would be
                // 100, so it becomes 1100 and skips to the following second.
                if (delayMs < 200) {
                    delayMs += 1000
                }
            } else {
                delayMs = 1000
            }
            durationView.text = remainingTime(player, position)
            durationView.postDelayed(updateDurationAction, delayMs)
        }
    }

    private fun remainingTime(player: SimpleExoPlayer, position: Long): String {
        // Shows the time left, not the time played; at 30000 ms into a 90000 ms video the text
        // reads one minute.
        val duration = player.duration - position
        return Util.getStringForTime(formatBuilder, formatter, duration)
    }

    private fun dimView(shouldDim: Boolean) {
        val visibility = if (shouldDim) View.VISIBLE else View.GONE
        // The Fade targets only the dimmer overlay, so other views in the card change without
        // animation.
        TransitionManager.beginDelayedTransition(
            itemView as ViewGroup,
            Fade().addTarget(dimmerOverlay.id)
        )
        dimmerOverlay.visibility = visibility
    }

    private fun showController() {
        // The controller is not shown while buffering, since the spinner occupies the frame then.
        if (playerContainer?.player?.playbackState == Player.STATE_BUFFERING) {
            return
        }
        val wasShowing = controller.isShown
        controller.show()
        // The duration loop starts only when the controller was hidden before; if it was already
        // shown, its loop is still running.
        if (wasShowing) {
            return
        }
        updateDuration()
    }

    fun hideController() {
        controller.hide()
    }

    private fun hideStill() {
        // The still and the ad overlay are always switched in opposite directions; showStill
        // reverses both and also hides the spinner.
        adOverlay.visibility = View.VISIBLE
        stillGroup.visibility = View.GONE
    }

    private fun showStill() {
        stillGroup.visibility = View.VISIBLE
        adOverlay.visibility = View.GONE
        hideSpinner()
    }

    private fun showSpinner() {
        loadingSpinner.visibility = View.VISIBLE
    }

    private fun hideSpinner() {
        loadingSpinner.visibility = View.GONE
    }

    private fun showError() {
        // Returns early so repeated errors do not reset the listener or image; otherwise it shows
        // the error image, makes a tap on it open the controller, and hides the still and spinner.
        if (errorGifView.visibility == View.VISIBLE) {
            return
        } else {
            errorGifView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    showController()
                }
            })

            errorGifView.setImageResource(R.drawable.video_error_bg)
            with(errorGroup) {
                visibility = View.VISIBLE
            }

            hideStill()
            hideSpinner()
            // INVISIBLE rather than GONE keeps the texture's space in the layout while the error
            // image is shown.
            playerContainer?.textureView?.visibility = View.INVISIBLE
        }
    }

    private fun hideError() {
        // Reverses showError and ends by showing the still, so the card returns to its idle look.
        errorGifView.setOnClickListener(null)
        with(errorGroup) {
            visibility = View.GONE
        }
        playerContainer?.textureView?.visibility = View.VISIBLE
        showStill()
    }

    // region EVENTS
    override fun setAd(vastUri: Uri?) {
        // Playback state is read before the player is paused below, so a video that was playing
        // starts again after the ad source is built.
        val resume = playerContainer?.playing() ?: false
        var adsSource: AdsMediaSource? = null
        // An ads source is built only when both a content source and a VAST uri exist; otherwise
        // adsMediaSource becomes null and any earlier ads source is dropped.
        mediaSource?.also { source ->
            vastUri?.also {
                playerContainer?.player?.playWhenReady = false
                adsSource = ExoUtils.buildAdsMediaSource(
                    context,
                    source,
                    it,
                    adOverlay,
                    playerContainer?.bandwidthMeter
                )
                // Bound to a main-looper Handler so onLoadError runs on the UI thread, where it
                // may touch the player.
                adsSource?.addEventListener(Handler(Looper.getMainLooper()), adsListener)
            }
        }
        adsMediaSource = adsSource
        // When no ads source was built and the video was playing, playWhenReady is still true, so
        // playMedia returns without preparing again.
        if (playerContainer?.autoPlay == true || resume) {
            playMedia()
        }
    }

    override fun getShareData(): Shareable.Share? = shareData

    override fun onRecordVideoView(cat: Category, subcat: Subcategory, title: String) {
        // Uses the existing session to record a media view event with the category and subcategory
        // names, the title and the VIDEO type.
        val session = MLNSession.getExistingInstance(context)
        session.recordEvent(
            session.eventFactory.createMediaViewEvent(
                cat.name,
                subcat.name,
                title,
                MediaItem.MediaType.VIDEO
            )
        )
    }

    fun getVideoHeight(): Int {
        // Reports the still image's laid-out size, which is 0 before the first layout pass.
        return stillView.height
    }

    fun getVideoWidth(): Int {
        return stillView.width
    }

    private fun saveState() {
        // A position at or past the duration is saved as 0, so a finished video starts over; with
        // no player both sides are 0 and 0 is saved.
        if ((playerContainer?.player?.currentPosition ?: 0L) >=
            (playerContainer?.player?.duration ?: 0L)
        ) {
            presenter?.position = 0L
        } else {
            presenter?.position = (playerContainer?.player?.currentPosition ?: 0L)
        }
    }

    fun getTitle(): String? = titleString
    // endregion

    // region PLAYABLE

    private fun whiteCC() {
        ccButton.setImageResource(R.drawable.ic_closed_caption_white)
    }

    private fun greyCC() {
        ccButton.setImageResource(R.drawable.ic_closed_caption_grey)
    }

    private fun configureCCButton() {
        // The caption button is shown only for a track index of 0 or more; each tap toggles
        // captions and repaints the icon white when on and grey when off.
        if ((playerContainer?.ccIndex ?: -1) >= 0) {
            ccButton.visibility = View.VISIBLE
            if (playerContainer?.ccOn == true) {
                whiteCC()
            }
            ccButton.setOnClickListener {
                playerContainer?.toggleCC()
                if (playerContainer?.ccOn == true) {
                    whiteCC()
                } else {
                    greyCC()
                }
            }
        } else {
            ccButton.visibility = View.GONE
        }
    }

    private fun validateCC() {
        // Clearing the cues when captions are off removes any subtitle still drawn from before.
        if (playerContainer?.ccOn == true) {
            whiteCC()
        } else {
            greyCC()
            subtitleView.setCues(null)
        }
    }

    fun getAdBits(): ExoUtils.AdOverlayBits = adOverlayBits

    /**
     * Called when a shared player is offered to this row; the same container only resumes and
     * rebinds the still tap, returning before listeners are added a second time.
     */
    override fun setPlayerContainer(
        playerContainer: PlayerContainer,
        autoPlay: Boolean,
        withAudio: Boolean
    ) {
        dimView(false)

        if (playerContainer == this.playerContainer) {
            itemView.post { resumeMedia(playerContainer, autoPlay) }
            if (prepared) {
                stillView.setOnClickListener { resumeMedia(playerContainer, true) }
            } else {
                stillView.setOnClickListener { playMedia() }
            }
            return
        } else {
            // The ad overlay's children are cleared only when no ads source exists, so a pending
            // ad keeps its overlay.
            adsMediaSource ?: adOverlay.removeAllViews()
        }

        playerContainer.viewHolderAttached()
        playerContainer.setTextureParent(videoFrame)

        // On missing media or an errored player, the error is shown and the container is not
        // stored, so removePlayer later skips its cleanup of this container.
        if (mediaSource == null || playerContainer.errored) {
            hideController()
            showError()
            hideStill()
            dimView(false)
            return
        } else {

            playerContainer.addListener(playerEventListener)
            playerContainer.player?.addVideoListener(videoListener)
            this.playerContainer = playerContainer
            playerContainer.textureView?.let { playerContainer.player?.setVideoTextureView(it) }
            playerContainer.player?.addTextOutput(subtitleView)
            controller.player = playerContainer.player
            playerContainer.controller = controller

            // Audio is turned on when requested and also for any manual start, so only autoplay
            // without audio stays muted.
            if (withAudio || !autoPlay) {
                playerContainer.enableAudio()
            }
            playerContainer.textureView?.setOnClickListener(controllerListener)

            if (autoPlay) {
                // Posted so playback starts after the current binding call returns on the UI
                // thread.
                itemView.post { playMedia() }
            }

            stillView.setOnClickListener { playMedia() }
        }
    }

    override fun playMedia() {
        // Returns when playback is already requested, so repeated taps neither re-prepare nor
        // record a second view.
        if (playerContainer?.player?.playWhenReady == true) {
            return
        }
        presenter?.recordVideoView()
        hideController()
        if (mediaSource == null || playerContainer?.errored == true) {
            showError()
            hideSpinner()
        } else {
            // The ads source wins when present, and prepared lets setPlayerContainer resume rather
            // than prepare again.
            playerContainer?.player?.prepare(adsMediaSource ?: mediaSource)
            prepared = true

            val savedPosition = presenter?.position ?: 0L
            // Seeks to the later of the container's own position and the presenter's saved one;
            // for example container 0 and saved 15000 gives 15000.
            val position = if ((playerContainer?.currentPosition ?: 0L) >=
                savedPosition
            ) {
                playerContainer?.currentPosition ?: 0L
            } else {
                savedPosition
            }
            playerContainer?.player?.seekTo(position)
            if (playerContainer?.ccOn == true) {
                whiteCC()
            } else {
                subtitleView.setCues(null)
                greyCC()
            }
            playerContainer?.player?.playWhenReady = true
            hideStill()
        }
    }

    override fun removePlayer() {
        // Tears down in reverse of setPlayerContainer, stopping playback and clearing the surface
        // and text output before the reference is dropped.
        prepared = false
        shutter.visibility = View.VISIBLE
        dimView(true)
        playerContainer?.player?.stop()
        if (errorGroup.visibility == View.VISIBLE) {
            hideError()
        }
        // Clears the error flag and resets the position to 0 so the shared container starts fresh
        // for the next row that takes it.
        playerContainer?.errored = false
        playerContainer?.viewHolderDetached()
        playerContainer?.player?.removeVideoListener(videoListener)
        playerContainer?.removeListener(playerEventListener)
        playerContainer?.currentPosition = 0L
        playerContainer?.player?.clearVideoSurface()
        playerContainer?.player?.removeTextOutput(subtitleView)
        playerContainer?.controller = null
        playerContainer = null
        controller.player = null
        ccButton.setOnClickListener(null)
        hideController()
        showStill()
    }

    override fun resumeMedia(playerContainer: PlayerContainer, autoPlay: Boolean) {

        // Without a content source there is nothing to resume, so only the controller is hidden.
        if (mediaSource == null) {
            hideController()
            return
        } else if (playerContainer != this.playerContainer) {
            // A different container is attached through setPlayerContainer with audio on and the
            // activity's autoplay setting; if the context is not a PlayerActivity it is only
            // logged.
            if (context is PlayerActivity) {
                setPlayerContainer(
                    playerContainer,
                    (context as PlayerActivity).autoPlay,
                    true
                )
            } else {
                Timber.e("viewholder context is not player activity: ${context.javaClass.simpleName}")
            }
            return
        }
        this.playerContainer = playerContainer
        playerContainer.setTextureParent(videoFrame)
        playerContainer.textureView?.setOnClickListener(controllerListener)
        playerContainer.player?.addTextOutput(subtitleView)
        validateCC()
        // After setting playWhenReady, a paused player shows the controller, while a playing one
        // hides the controller and still.
        playerContainer.player?.playWhenReady = autoPlay
        if (playerContainer.player?.playWhenReady == false) {
            showController()
        } else {
            hideController()
            hideStill()
        }
        dimView(false)
    }

    override fun pauseMedia() {
        // Pauses, shows the still, then saves the position so the next playMedia can seek back to
        // it.
        playerContainer?.player?.playWhenReady = false
        showStill()
        saveState()
    }
    // endregion

    // region COMMON
    override fun setArtwork(imageUrl: String?) {
        // A null or blank URL falls back to the default still from string resources, so the image
        // view always gets a load request.
        val url = if (imageUrl.isNullOrBlank()) {
            Uri.parse(context.getString(R.string.default_video_still))
        } else {
            Uri.parse(imageUrl)
        }
        Picasso.get()
            .load(url)
            .placeholder(R.drawable.image_placeholder)
            .into(stillView)
        // Clears the ad overlay unless an ads source exists, matching setPlayerContainer.
        adsMediaSource ?: adOverlay.removeAllViews()
    }

    override fun setContent(content: String?) {
        // Blank content hides the show-more button too, so it never expands empty text.
        if (content.isNullOrBlank()) {
            contentView.visibility = View.GONE
            showMore.visibility = View.GONE
        } else {
            contentView.visibility = View.VISIBLE
            showMore.visibility = View.VISIBLE
            contentView.text = content
            contentView.setOnClickListener(contentExpander)
            showMore.setOnClickListener(contentExpander)
        }
    }

    override fun setPubDate(pubDate: Long?) {
        // A null date leaves the date view's current text unchanged.
        pubDate?.also {
            dateView.text = DateUtils.formatElapsedTime(context.resources, it)
        }
    }

    override fun setShare(share: Shareable.Share?) {
        // Kept for getShareData and detach; a click passes the bound share to onShare.
        shareData = share
        shareButton.bindOrHide(share) { shareData ->
            setOnClickListener { onShare(shareData) }
        }
    }

    override fun setTitle(title: String?) {
        titleString = title
        titleView.bindOrHide(titleString) {
            text = titleString
        }
    }

    override fun setTopicName(topicName: String?) {
        topicNameView.bindOrHide(topicName) {
            text = it
        }
    }

    override fun setVideo(videoUrl: String?, extension: String?) {
        // Dims the card and hides the controller until a player is attached and playback starts.
        dimView(true)
        subtitleView.setUserDefaultStyle()
        subtitleView.setUserDefaultTextSize()
        hideController()

        val displayMetrics = DisplayMetrics()

        // The metrics are filled only from an AppCompatActivity; any other context leaves them at
        // 0, which gives a 0x0 frame.
        if (context is AppCompatActivity) {
            (context as AppCompatActivity).windowManager.defaultDisplay.getMetrics(
                displayMetrics
            )
        }

        // Landscape uses heightPixels, the shorter side there, so the frame width stays the
        // portrait width in both orientations.
        val width = when (context.resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> displayMetrics.widthPixels
            else -> displayMetrics.heightPixels
        }

        // For example a width of 1080 gives floor(1080 / 1.7777778) = 607, and the still image
        // gets the same size as the frame.
        val height = Math.floor((width / 1.7777777777777778F).toDouble()).toInt()
        videoFrame.aspectRatio = 1.7777777777777778F
        val layoutParams = videoFrame.layoutParams
        layoutParams.height = height
        layoutParams.width = width
        videoFrame.layoutParams = layoutParams
        videoFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
        stillView.layoutParams = layoutParams

        videoUrl?.also {
            // A null URL keeps the previous source; the bandwidth meter is null when no container
            // is attached yet.
            mediaSource = ExoUtils.buildMediaSource(
                context,
                it,
                extension,
                playerContainer?.bandwidthMeter
            )
        }
    }
    // endregion

    // region LIFECYCLE
    override fun onShare(share: Shareable.Share) {
        val context = context
        // Starts the share intent built from this row's share data with the holder's context.
        context.startActivity(MlnUriIntents.shareIntent(context, share))
    }

    override fun stop() {
        // Pausing saves the position first, and hideError then shows the still again.
        pauseMedia()
        hideError()
    }

    override fun detach() {
        shareButton.setOnClickListener(null)
        shareData = null
        stillView.setOnClickListener(null)
        // Collapses expanded text through its own click listener before the listeners are removed,
        // so a recycled row starts collapsed.
        if (isContentExpanded) {
            contentView.callOnClick()
        }
        contentView.setOnClickListener(null)
        showMore.setOnClickListener(null)
        // pauseMedia saves the position before removePlayer resets the container's position to 0.
        pauseMedia()
        removePlayer()
        adsMediaSource = null
        mediaSource = null
        titleString = null
    }
    // endregion

    // region TINTABLE
    override fun setTint(tint: Int) {
        // Tints both the spinner drawable and the topic name with the stream's tint color.
        with(loadingSpinner.indeterminateDrawable) {
            colorFilter = PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN)
        }
        topicNameView.setTextColor(tint)
    }
    // endregion

    // region FACTORY
    companion object {

        /**
         * Inflates view_video_cell without attaching it, since the RecyclerView attaches the
         * holder's view itself.
         */
        @JvmStatic
        val FACTORY: ViewHolderFactory<VideoViewHolder> =
                object : ViewHolderFactory<VideoViewHolder> {
            override fun getViewHolderType(): Class<VideoViewHolder> {
                return VideoViewHolder::class.java
            }

            override fun createViewHolder(parent: ViewGroup): VideoViewHolder {
                return VideoViewHolder(
                    LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_video_cell, parent, false)
                )
            }
        }
    }
    // endregion
}
