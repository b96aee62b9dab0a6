/*
 * Wraps a SimpleExoPlayer in a custom view that inflates its own layout and lays a spinner, error
 * frame, still-image cover, shutter, closed-caption toggle, skip, share and exit buttons and a
 * remaining-time readout over a PlayerControlView. A caller attaches a player and track selector
 * with setPlayer, then calls prepare with a media source; removePlayer or destroy detach the
 * player and can release it. Two inner listeners react to player state, track and video-size
 * changes by toggling those overlays, so most of the visible UI follows playback rather than
 * direct calls. Play and pause are sent as media key events through the control view.
 * configureViewForPlacement switches between inline and full-screen chrome.
 */
package com.obdaro.android.mln.video

import android.content.Context
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.obdaro.android.mln.R
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.SubtitleView
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.squareup.picasso.Picasso

import java.util.Formatter
import java.util.Locale

import kotlin.properties.Delegates

import pl.droidsonroids.gif.GifImageView

import timber.log.Timber

class VideoPlayerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?,
    defStyleAttr: Int
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Chosen by the caller in configureViewForPlacement: STREAM strips padding, top info and skip
     * buttons, while FULLSCREEN restores them.
     */
    enum class Placement {
        STREAM,
        FULLSCREEN
    }

    private val playerFrame: FrameLayout
    private lateinit var aspectRatioFrame: AspectRatioFrameLayout
    private val shutter: FrameLayout
    private val videoSurface: TextureView
    private val subtitleView: SubtitleView
    private val controller: PlayerControlView
    private val prevButton: ImageButton
    private val pausePlayFrame: FrameLayout
    private val playAgainButton: ImageButton
    private val countdownView: TextView
    private val nextButton: ImageButton
    private val bottomContainer: ConstraintLayout
    /**
     * Padding read from the layout in init, so FULLSCREEN can put back what STREAM sets to zero.
     */
    private val bottomContainerBottomPadding: Int
    private val bottomContainerTopPadding: Int
    private val durationView: TextView
    private val ccButton: ImageButton
    internal lateinit var shareButton: ImageButton

    private val topInfoView: ConstraintLayout
    private val exitButton: ImageButton
    private val titleView: TextView
    private val spinner: ProgressBar
    private val errorLayout: RelativeLayout
    private val errorGifSurface: GifImageView
    private val stillLayout: FrameLayout
    private val stillImageSurface: ImageView
    val adOverlay: FrameLayout
    internal lateinit var seekGroup: View

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context,
        attrs, 0)

    /**
     * Listeners added through addListener, kept so removePlayer can detach them from the player;
     * setPlayer does not reattach them to a new player.
     */
    private val listenerList: MutableList<Player.EventListener> =
        mutableListOf()

    private var player: SimpleExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null

    /**
     * Stays false until the first frame renders, so showController does nothing before then;
     * nothing here sets it back to false.
     */
    private var allowController: Boolean = false
    /**
     * canPrevious and canNext gate the prev and next click handlers, and are set together with the
     * white or grey icons.
     */
    private var canPrevious: Boolean = false
    private var canNext: Boolean = false
    private var errored: Boolean = false
    /**
     * Set while the play-again button replaces the pause/play frame; it makes showPlayAgain and
     * hidePlayAgain run their bodies only on a real change.
     */
    private var playAgain: Boolean = false

    /**
     * Only a change of value touches the button, so assigning true while already true does
     * nothing; hidden shares use GONE and free their layout space.
     */
    var isShareShowing: Boolean by Delegates.observable(true) { _, old, new ->
        if (old != new) {
            shareButton.visibility =
                    if (new) View.VISIBLE else View.GONE
        }
    }

    /**
     * Unlike share, hidden seek controls use INVISIBLE, so the layout keeps their space.
     */
    var isSeekShowing: Boolean by Delegates.observable(true) { _, old, new ->
        if (old != new) {
            seekGroup.visibility =
                    if (new) View.VISIBLE else View.INVISIBLE
        }
    }

    private var ccOn: Boolean = false
    /**
     * Index of the closed-caption track, or -1 when none was found; set to -1 in init and
     * recomputed on every track change.
     */
    private var ccIndex: Int
    private var configuredForStream: Boolean = false

    /**
     * Auto-hide delay for the controller in milliseconds, set to 4000 in init and reapplied
     * whenever playback is set to run.
     */
    private var defaultTimeout: Int = 0

    private var controlListener: OnControlClick? by WeakRef(null)
    private val playerEventListener: Player.EventListener = object :
        Player.DefaultEventListener() {
        override fun onTracksChanged(
            trackGroups: TrackGroupArray,
            trackSelections: TrackSelectionArray
        ) {

            // With tracks present, the index comes from ExoUtils, and -1 is used when either
            // player or selector is missing or no index is returned. With no track groups the view
            // shows the spinner and clears any error instead.
            ccIndex = if (trackGroups.length > 0) {
                val currentPlayer = player
                val selector = trackSelector
                (if (currentPlayer != null && selector != null) {
                    ExoUtils.findClosedCaptionsIndex(currentPlayer, selector)
                } else null) ?: -1
            } else {
                hideError()
                showSpinner()
                -1
            }

            // The caption button is visible only while a caption index is known.
            if (ccIndex == -1) {
                hideCC()
            } else {
                showCC()
            }
        }

        // Errors hide the spinner, show the error frame with the controller and send a pause key
        // event.
        override fun onPlayerError(error: ExoPlaybackException) {
            Timber.e("Video Player Error: ${error.stackTrace}")
            hideSpinner()
            showError()
            pause()
        }

        override fun onPlayerStateChanged(
            playWhenReady: Boolean,
            playbackState: Int
        ) {
            // When playback should run, the controller gets the normal auto-hide delay; when
            // paused, it is shown and given a timeout of 0, which PlayerControlView treats as
            // staying visible.
            if (playWhenReady) {
                setTimeoutMs(defaultTimeout)
            }

            if (!playWhenReady) {
                showController()
                setTimeoutMs(0)
            }

            // The screen is kept on only in READY with playWhenReady set, and may sleep otherwise.
            keepScreenOn = playbackState == Player.STATE_READY && playWhenReady
            when (playbackState) {
                // Every state except ENDED calls hidePlayAgain, which also sends play if the
                // play-again button was showing. In ENDED, showPlayAgain pauses and shows the
                // controller; the play-again button seeks to 0 and hidePlayAgain resumes.
                Player.STATE_BUFFERING -> {
                    hideController()
                    showSpinner()
                    hidePlayAgain()
                }
                Player.STATE_ENDED -> {
                    hideSpinner()
                    showPlayAgain()
                }
                Player.STATE_READY -> {
                    hideSpinner()
                    hidePlayAgain()
                }
                Player.STATE_IDLE -> {
                    hideSpinner()
                    hidePlayAgain()
                }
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
            // Display ratio is width times pixel ratio over height, e.g. 1920 x 1080 with ratio 1
            // gives about 1.78; a height of 0 falls back to 1. Mode changes from the ZOOM set in
            // init to FIT, so the whole frame shows.
            val ratio = if (height == 0) 1F else ((width *
                    pixelWidthHeightRatio) / height)
            aspectRatioFrame.resizeMode = AspectRatioFrameLayout
                .RESIZE_MODE_FIT
            aspectRatioFrame.setAspectRatio(ratio)
        }

        override fun onRenderedFirstFrame() {
            // The first rendered frame enables the controller and removes the shutter that covers
            // the surface until video appears.
            allowController = true
            hideController()
            hideShutter()
        }
    }

    /**
     * Inflates the layout into this view and looks up every child; findViewOrThrow fails fast if
     * an id is missing or has another type.
     */
    init {
        LayoutInflater.from(context)
            .inflate(R.layout.video_player_layout, this, true)
        playerFrame = findViewOrThrow(R.id.video_player_frame)
        playerFrame.setOnClickListener {
            showController()
        }

        aspectRatioFrame = findViewOrThrow(R.id.video_frame)
        val metrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(
            metrics
        )
        // Until video size is known the frame takes the screen's ratio in ZOOM mode, e.g. a 1080 x
        // 1920 portrait screen gives 0.5625.
        aspectRatioFrame.setAspectRatio(metrics.widthPixels.toFloat() / metrics.heightPixels)
        aspectRatioFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM

        shutter = findViewOrThrow(R.id.shutter)
        videoSurface = findViewOrThrow(R.id.video_surface)
        subtitleView = findViewOrThrow(R.id.subtitle_view)
        subtitleView.setUserDefaultStyle()
        subtitleView.setUserDefaultTextSize()
        controller = findViewOrThrow(R.id.playback_controller)
        prevButton = controller.findViewOrThrow(R.id.previous)
        pausePlayFrame = controller.findViewById(R.id.pause_play_frame)
        playAgainButton = controller.findViewOrThrow(R.id.play_again)
        // Restarts from position 0; hidePlayAgain then restores the pause/play frame and sends
        // play.
        playAgainButton.setOnClickListener { _ ->
            player?.seekTo(0)
            hidePlayAgain()
        }
        countdownView = controller.findViewOrThrow(R.id.next_countdown)
        nextButton = controller.findViewOrThrow(R.id.next)
        bottomContainer = controller.findViewOrThrow(R.id.control_container)
        bottomContainerBottomPadding = bottomContainer.paddingBottom
        bottomContainerTopPadding = bottomContainer.paddingTop
        durationView = controller.findViewOrThrow(R.id.duration)
        ccButton = controller.findViewOrThrow(R.id.closed_caption)
        ccButton.setOnClickListener { toggleCC() }
        shareButton = controller.findViewOrThrow(R.id.share)
        topInfoView = controller.findViewOrThrow(R.id.top_info)
        exitButton = controller.findViewOrThrow(R.id.exit_fullscreen)
        titleView = controller.findViewOrThrow(R.id.title)
        spinner = findViewOrThrow(R.id.progress_spinner)
        errorLayout = findViewOrThrow(R.id.error_frame)
        errorGifSurface = findViewOrThrow(R.id.error_gif_surface)
        stillLayout = findViewOrThrow(R.id.still_image_frame)
        stillLayout.visibility = View.GONE
        stillImageSurface = findViewOrThrow(R.id.still_image)
        adOverlay = findViewOrThrow(R.id.ad_overlay)
        seekGroup = findViewOrThrow(R.id.seek_group)
        ccIndex = -1
        // Must be set before setPlayer or onPlayerStateChanged read it, since both pass it to
        // setTimeoutMs.
        defaultTimeout = 4000
    }

    // Looks up a child view of the expected type, failing with a descriptive message otherwise.
    private inline fun <reified T : View> View.findViewOrThrow(id: Int): T =
        findViewById<View>(id) as? T ?: throw IllegalStateException(
            "Unable to find view with id " + resources.getResourceEntryName(id) +
                    " and type " + T::class.java.simpleName
        )

    /**
     * Shows the controller only if it is hidden and a frame has rendered; updateDuration then
     * starts the once-a-second refresh of remaining time.
     */
    fun showController() {
        if (!controller.isVisible && allowController) {
            controller.show()
            updateDuration()
        }
    }

    fun hideController() {
        controller.hide()
    }

    /**
     * Re-showing a visible controller lets the new timeout take effect at once rather than on the
     * next show.
     */
    fun setTimeoutMs(millis: Int) {
        controller.showTimeoutMs = millis
        if (controller.isShown)
            controller.show()
    }

    fun setVolume(volume: Float) {
        player?.apply { this.volume = volume }
    }

    /**
     * Both placements set share visibility from the shareable argument, which defaults to false.
     */
    fun configureViewForPlacement(
        placement: Placement, shareable: Boolean =
            false
    ) {
        when (placement) {
            VideoPlayerView.Placement.STREAM -> {
                configuredForStream = true
                bottomContainer.setPadding(0, 0, 0, 0)
                hideTopInfo()
                hideSkip()
                isShareShowing = shareable
            }
            VideoPlayerView.Placement.FULLSCREEN -> {
                configuredForStream = false
                bottomContainer.setPadding(
                    0, bottomContainerTopPadding,
                    0, bottomContainerBottomPadding
                )
                showTopInfo()
                showSkip()
                isShareShowing = shareable
            }
        }
    }

    /**
     * Replaces the pause/play frame with the play-again button, pauses and shows the controller;
     * returns early if already showing.
     */
    private fun showPlayAgain() {
        if (playAgain)
            return
        playAgain = true
        playAgainButton.visibility = View.VISIBLE
        pausePlayFrame.visibility = View.GONE
        pause()
        showController()
    }

    /**
     * Also sends play and clears the countdown text, so it resumes playback as well as swapping
     * the buttons.
     */
    private fun hidePlayAgain() {
        if (!playAgain)
            return
        playAgain = false
        pausePlayFrame.visibility = View.VISIBLE
        playAgainButton.visibility = View.GONE
        play()
        setNextCountdownText("")
    }

    fun setNextCountdownText(text: String) {
        countdownView.text = text
    }

    fun hideCC() {
        ccButton.visibility = View.GONE
    }

    fun showCC() {
        ccButton.visibility = View.VISIBLE
    }

    private fun toggleCC() {
        if (ccOn)
            disableCC()
        else enableCC()
    }

    /**
     * Turns the caption track off through ExoUtils with ccIndex; ccOn becomes the negation of the
     * call's result. Does nothing without a track selector.
     */
    private fun clearCC() {
        trackSelector?.let {
            ccOn = !ExoUtils.enableTextTrack(trackSelector!!, ccIndex, false)
        }
    }

    /**
     * Clears first, then turns on the track at ccIndex; ccOn takes the result and the icon turns
     * white only when a selector exists.
     */
    private fun enableCC() {
        clearCC()
        trackSelector?.let {
            ccOn = ExoUtils.enableTextTrack(trackSelector!!, ccIndex, true)
            ccButton.setImageResource((R.drawable.ic_closed_caption_white))
        }
    }

    /**
     * Sets the grey icon and ccOn false whether or not a selector is present.
     */
    private fun disableCC() {
        clearCC()
        ccButton.setImageResource(R.drawable.ic_closed_caption_grey)
        ccOn = false
    }

    /**
     * The four enable/disable methods swap white and grey icons and set the flags read by the
     * click handlers; they do not change visibility.
     */
    fun enablePrev() {
        canPrevious = true
        prevButton.setImageDrawable(
            ContextCompat.getDrawable(context,
                R.drawable.ic_skip_previous_white)
        )
    }

    fun disablePrev() {
        canPrevious = false
        prevButton.setImageDrawable(
            ContextCompat.getDrawable(context,
                R.drawable.ic_skip_previous_grey)
        )
    }

    fun enableNext() {
        canNext = true
        nextButton.setImageDrawable(
            ContextCompat.getDrawable(context,
                R.drawable.ic_skip_next_white)
        )
    }

    fun disableNext() {
        canNext = false
        nextButton.setImageDrawable(
            ContextCompat.getDrawable(context,
                R.drawable.ic_skip_next_grey)
        )
    }

    fun hideSkip() {
        prevButton.visibility = View.GONE
        nextButton.visibility = View.GONE
    }

    fun showSkip() {
        prevButton.visibility = View.VISIBLE
        nextButton.visibility = View.VISIBLE
    }

    /**
     * Refreshes the text and posts itself again after 1000 ms; the loop stops on the first run
     * that finds the controller not VISIBLE.
     */
    private fun updateDuration() {
        if (controller.visibility != View.VISIBLE)
            return

        durationView.text = remainingTime()
        durationView.postDelayed(updateDurationAction, 1000)
    }

    private val updateDurationAction = Runnable { updateDuration() }
    /**
     * Remaining time is duration minus position, e.g. 90000 - 30000 = 60000 ms shows as 1:00; with
     * no player both are 0.
     */
    private fun remainingTime(): String {
        val pos = (player?.currentPosition ?: 0)
        val remaining = (player?.duration ?: 0) - pos
        return StringBuilder().run {
            Util.getStringForTime(this, Formatter(this, Locale.getDefault()),
                remaining)
        }
    }

    /**
     * A non-null listener wires share, prev, next and exit; let returns Unit, so the lambda after
     * ?: runs only for null and clears all four click handlers. Handlers read controlListener at
     * click time.
     */
    fun setControlClickListener(listener: OnControlClick?) {
        controlListener = listener
        listener?.let {
            shareButton.setOnClickListener { controlListener?.onControlClick(
                OnControlClick.Control.SHARE) }

            // Clicks are ignored while canPrevious is false; next is gated by canNext the same
            // way.
            prevButton.setOnClickListener {
                if (canPrevious) controlListener?.onControlClick(
                    OnControlClick.Control.PREVIOUS)
            }

            nextButton.setOnClickListener {
                if (canNext) controlListener?.onControlClick(OnControlClick.Control.NEXT)
            }

            exitButton.setOnClickListener {
                controlListener?.onControlClick(OnControlClick.Control.EXIT_FULLSCREEN)
            }
        } ?: {
            shareButton.setOnClickListener(null)
            prevButton.setOnClickListener(null)
            nextButton.setOnClickListener(null)
            exitButton.setOnClickListener(null)
        }()
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun clearTitle() {
        titleView.text = ""
    }

    fun setExitDrawable(drawable: Drawable) {
        exitButton.setImageDrawable(drawable)
    }

    fun hideExitDrawable() {
        exitButton.visibility = View.GONE
    }

    fun showExitDrawable() {
        exitButton.visibility = View.VISIBLE
    }

    fun hideTopInfo() {
        topInfoView.visibility = View.GONE
    }

    fun showTopInfo() {
        topInfoView.visibility = View.VISIBLE
    }

    fun setSpinnerColor(colorFilter: ColorFilter) {
        spinner.indeterminateDrawable.colorFilter = colorFilter
    }

    fun showSpinner() {
        spinner.visibility = View.VISIBLE
    }

    fun hideSpinner() {
        spinner.visibility = View.GONE
    }

    fun showError() {
        errorLayout.visibility = View.VISIBLE
        pausePlayFrame.visibility = View.INVISIBLE
        showController()
    }

    fun hideError() {
        errorLayout.visibility = View.GONE
        pausePlayFrame.visibility = View.VISIBLE
    }

    /**
     * Used by the controller for its own buttons and for the media key events sent by play, pause
     * and playPause.
     */
    fun setControlDispatcher(controlDispatcher: ControlDispatcher?) {
        controller.setControlDispatcher(controlDispatcher)
    }

    /**
     * Any player already attached is detached and released first. Listeners are attached before
     * the surface and controller are bound; the controller starts hidden if the player is set to
     * play, else shown.
     */
    fun setPlayer(
        player: SimpleExoPlayer,
        trackSelector: DefaultTrackSelector
    ) {
        if (this.player != null) {
            Timber.i("VideoPlayerView about to release previously attached player")
            removePlayer(true)
        }
        this.trackSelector = trackSelector
        this.player = player
        this.player?.addListener(playerEventListener)
        this.player?.addVideoListener(videoListener)
        this.player?.setVideoTextureView(videoSurface)
        this.player?.addTextOutput(subtitleView)
        controller.player = this.player
        setTimeoutMs(defaultTimeout)
        if (player.playWhenReady)
            hideController()
        else showController()
    }

    /**
     * Detaches listeners, text output and surface, stops the player, covers the surface with the
     * shutter and clears the track selector. Listeners in listenerList are removed before player
     * is cleared, since that removal goes through player.
     */
    fun removePlayer(release: Boolean) {
        controller.player = null
        this.player?.removeTextOutput(subtitleView)
        this.player?.clearVideoTextureView(videoSurface)
        this.player?.removeListener(playerEventListener)
        this.player?.removeVideoListener(videoListener)
        removeAddedListeners()
        this.player?.stop()
        showShutter()
        if (release)
            this.player?.release()
        this.player = null

        removeTrackSelector()
    }

    /**
     * playWhenReady is set before prepare. When false, the still image covers the view until it is
     * tapped, which hides it and sends play; that click handler stays until destroy.
     */
    fun prepare(
        mediaSource: MediaSource?,
        playWhenReady: Boolean = true
    ) {
        this.player?.playWhenReady = playWhenReady
        this.player?.prepare(mediaSource)
        if (playWhenReady) {
            hideStill()
            play()
        } else {
            showStill()
            stillLayout.setOnClickListener {
                hideStill()
                play()
            }
            pause()
        }
    }

    fun removeTrackSelector() {
        trackSelector = null
    }

    /**
     * Adds to the current player if one exists and always records the listener for later removal.
     */
    fun addListener(listener: Player.EventListener) {
        this.player?.addListener(listener)
        listenerList.add(listener)
    }

    fun removeListener(listener: Player.EventListener) {
        this.player?.removeListener(listener)
        listenerList.remove(listener)
    }

    fun removeAddedListeners() {
        listenerList.forEach { this.player?.removeListener(it) }
        listenerList.clear()
    }

    fun showShutter() {
        shutter.visibility = View.VISIBLE
    }

    fun hideShutter() {
        shutter.visibility = View.GONE
    }

    /**
     * Returns playWhenReady, not whether frames are moving; null when no player is attached.
     */
    fun isPlaying(): Boolean? = this.player?.playWhenReady

    /**
     * play, pause and playPause go through the control view as key events rather than setting the
     * player directly.
     */
    fun play() {
        Timber.i("player play called $player")
        play(controller)
    }

    fun pause() {
        Timber.i("player pause called $player")
        pause(controller)
    }

    fun playPause() {
        Timber.i("player playPause called $player")
        playPause(controller)
    }

    private fun play(controlView: PlayerControlView) =
        controlView.dispatchMediaKeyEvent(
            KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent
                .KEYCODE_MEDIA_PLAY))

    private fun pause(controlView: PlayerControlView) =
        controlView.dispatchMediaKeyEvent(KeyEvent(KeyEvent
            .ACTION_DOWN, KeyEvent
            .KEYCODE_MEDIA_PAUSE))

    private fun playPause(controlView: PlayerControlView) =
        controlView.dispatchMediaKeyEvent(KeyEvent(KeyEvent
            .ACTION_DOWN,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))

    fun setRatio(ratio: Float) {
        aspectRatioFrame.setAspectRatio(ratio)
    }

    /**
     * showStill uses VISIBLE and hideStill INVISIBLE, while init starts the frame as GONE.
     */
    fun showStill() {
        stillLayout.visibility = View.VISIBLE
    }

    fun hideStill() {
        stillLayout.visibility = View.INVISIBLE
    }

    fun setStillImage(drawable: Drawable) {
        stillImageSurface.setImageDrawable(drawable)
    }

    /**
     * A null URL falls back to the default_video_still string resource; the placeholder shows
     * until Picasso loads the image.
     */
    fun setStillImage(url: String?) {
        val imageUrl: String = url ?: context.getString(R
                .string.default_video_still)
        Picasso.get()
            .load(Uri.parse(imageUrl))
            .placeholder(R.drawable.image_placeholder)
            .into(stillImageSurface)
    }

    fun clearStillImage() {
        stillImageSurface.setImageDrawable(ColorDrawable
            (Color.BLACK))
    }

    /**
     * Detaches the player, releasing it only if asked, then clears the still and control click
     * handlers.
     */
    fun destroy(release: Boolean) {
        removePlayer(release)
        stillLayout.setOnClickListener(null)
        setControlClickListener(null)
    }

    /**
     * Receives the button taps wired in setControlClickListener; PREVIOUS and NEXT arrive only
     * while enabled.
     */
    interface OnControlClick {
        enum class Control {
            PREVIOUS,
            NEXT,
            SHARE,
            EXIT_FULLSCREEN
        }

        fun onControlClick(control: Control)
    }

    /**
     * Returns null after removePlayer; getTrackSelector does the same once removeTrackSelector has
     * run.
     */
    fun getPlayer(): SimpleExoPlayer? = player

    fun getTrackSelector(): DefaultTrackSelector? = trackSelector
}
