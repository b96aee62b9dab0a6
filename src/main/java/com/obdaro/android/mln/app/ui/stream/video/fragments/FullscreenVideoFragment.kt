/*
 * Shows a shared video player fullscreen by binding a PlayerContainer's texture view, subtitle
 * output and control view into a landscape or portrait layout chosen when the view is created. The
 * host sets size, title, share data and ad overlay before calling setPlayer. onCreateView binds
 * the container through setPlayerInternal if one is already stored, and shows the error surface
 * otherwise. Player events drive the spinner, the play-again state and a one-second next-video
 * countdown that calls the PlayerActivity host. Swapping containers or destroying the view unbinds
 * through removePlayerContainer, which saves the playback position back into the container.
 */
package com.obdaro.android.mln.app.ui.stream.video.fragments

import android.content.res.Configuration
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.constraint.Group
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.video.PlayerContainer
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity
import com.obdaro.android.mln.application.AdEnabledActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.android.mln.video.ExoUtils
import com.obdaro.mlndata.content.impl.Shareable
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.SubtitleView
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide

import java.util.Formatter
import java.util.Locale

import pl.droidsonroids.gif.GifImageView

/**
 * Every lateinit view field is assigned in onCreateView, so the enable, disable and remove
 * methods, and any binding, only work while a view exists.
 */
class FullscreenVideoFragment : Fragment() {

    /**
     * Guards against handling STATE_ENDED twice, so the countdown is not restarted while it runs;
     * any other state clears it.
     */
    private var ended = false
    /**
     * A value of -1 means no size was given; setPlayerInternal applies a fixed size only when both
     * dimensions are positive.
     */
    private var videoWidth = -1
    private var videoHeight = -1

    /**
     * These flags gate previous() and next(); canNext also decides whether the countdown may
     * advance to the next video.
     */
    private var canPrevious = true
    private var canNext = true

    /**
     * With a start of 3 the countdown shows 3, 2 and 1 a second apart, then reaches 0 and calls
     * next(), about three seconds after playback ends.
     */
    private val defaultCountdown = 3
    /**
     * A negative count marks the countdown as cancelled: the next tick only clears the text and
     * does not call next().
     */
    private var count = defaultCountdown

    private lateinit var spinner: ProgressBar
    private lateinit var ccButton: ImageButton
    private lateinit var exitButton: ImageButton
    private lateinit var previousButton: ImageButton
    private lateinit var nextButton: ImageButton
    private lateinit var shareButton: ImageButton
    private lateinit var subtitleView: SubtitleView
    private lateinit var titleView: TextView
    private lateinit var controller: PlayerControlView
    private lateinit var durationView: TextView
    private lateinit var countdownView: TextView
    private lateinit var errorGroup: Group
    private lateinit var errorSurface: GifImageView

    /**
     * Frame holding the pause/play controls.
     * It is hidden while the play again button is shown.
     */
    private lateinit var pausePlayFrame: FrameLayout
    private lateinit var playAgainButton: ImageButton

    /**
     * This builder and formatter are reused by Util.getStringForTime on every duration tick.
     */
    private val formatBuilder = StringBuilder()
    private val formatter = Formatter(formatBuilder, Locale.getDefault())

    /**
     * Holds the layout's own controller timeout so hidePlayAgain can restore it after
     * showPlayAgain sets the timeout to 0.
     */
    private var controllerShowTimeoutMs = 0

    private lateinit var videoFrame: AspectRatioFrameLayout
    private lateinit var adOverlayContainer: ConstraintLayout
    /**
     * Passed to PlayerActivity.returnToStream; the host must set it before the exit button is
     * pressed, or reading it throws UninitializedPropertyAccessException.
     */
    lateinit var TAG: String

    private var playerContainer: PlayerContainer? = null
    /**
     * Overlay views borrowed from their homeParent; they are sent back there when replaced or
     * removed.
     */
    private var adOverlayBits: ExoUtils.AdOverlayBits? = null

    private var shareData: Shareable.Share? = null
    private var title: String? = null

    /**
     * Keeps the frame's aspect ratio in step with the video; setPlayerInternal removes it when a
     * fixed size is given.
     */
    private val videoListener = object : VideoListener {
        override fun onRenderedFirstFrame() {
            // nop
        }

        override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
            // A zero height would divide by zero, so the frame falls back to square; a 1920x1080
            // video with pixel ratio 1 gives 1920/1080 ≈ 1.78.
            if (height == 0) {
                videoFrame.setAspectRatio(1f)
            } else {
                videoFrame.setAspectRatio(width * pixelWidthHeightRatio / height)
            }
        }
    }

    private val listener = object : Player.DefaultEventListener() {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                // The spinner is visible only while buffering; every other state hides it,
                // including the spinner shown by previous() or next().
                Player.STATE_BUFFERING -> showSpinner()
                else -> hideSpinner()
            }

            when (playbackState) {
                // On the first ended event, show the play-again button and start the countdown
                // from 3.
                Player.STATE_ENDED -> {
                    if (!ended) {
                        ended = true
                        showPlayAgain()

                        count = defaultCountdown
                        nextCountdown()
                    }
                }
                else -> {
                    // Any non-ended state, such as the one after the play-again seek, restores the
                    // normal controls. Setting count to -1 turns any pending countdown tick into a
                    // no-op.
                    hidePlayAgain()

                    ended = false
                    count = -1
                }
            }
        }

        override fun onPlayerError(error: ExoPlaybackException?) {
            // The flag lives on the container, so a later bind of the same container shows the
            // error again.
            playerContainer?.errored = true
            showError()
        }
    }

    private fun updateDuration() {
        // The loop stops itself once the controller is hidden; tapping the video or an unplayed
        // bind restarts it.
        if (controller.visibility != View.VISIBLE) return
        durationView.text = remainingTime()

        durationView.postDelayed(updateDurationAction, 1000)
    }

    private fun nextCountdown() {
        // With no next item the countdown stops. It shows end-of-playlist only when the next
        // button is visible but disabled, and is blank when the button is removed.
        if (!canNext) {
            // getString needs an attached fragment, so a tick that arrives after detach returns
            // early.
            if (activity == null) return

            if (nextButton.visibility == View.VISIBLE) {
                countdownView.text = getString(R.string.end_of_playlist)
            } else {
                countdownView.text = ""
            }
            count = defaultCountdown
            return
        }

        // Zero triggers the advance; a negative count (cancelled) only clears the text.
        if (count <= 0) {
            if (count == 0) next()
            countdownView.text = ""
        } else {
            if (activity == null) return

            val msg = "${getString(R.string.next_video_msg)} ${count}${getString(R.string.ellipses)}"
            countdownView.text = msg

            // Decrement before reposting so the following tick shows one less, for example 3 then
            // 2.
            count--
            countdownView.postDelayed(updateCountdownAction, 1000)

        }
    }

    private val updateDurationAction = Runnable { updateDuration() }

    /**
     * Missing player values count as 0. With a duration of 90000 ms and a position of 30000 ms,
     * 60000 ms remain, formatted as 1:00.
     */
    private fun remainingTime(): String {
        val position = playerContainer?.player?.currentPosition ?: 0
        val duration = playerContainer?.player?.duration ?: 0
        val remaining = duration - position
        return Util.getStringForTime(formatBuilder, formatter, remaining)
    }

    private fun showSpinner() {
        spinner.visibility = View.VISIBLE
    }

    private fun hideSpinner() {
        spinner.visibility = View.GONE
    }

    private val updateCountdownAction = Runnable { nextCountdown() }

    private fun showError() {
        // An already visible error is left as is. Tapping the error group still shows the
        // controller, so exit and skip stay reachable.
        if (errorGroup.visibility == View.VISIBLE) return
        errorSurface.setImageResource(R.drawable.video_error_bg)

        errorGroup.visibility = View.VISIBLE
        playerContainer?.textureView?.visibility = View.INVISIBLE
        errorGroup.setOnClickListener { controller.show() }
    }

    /**
     * Reverses showError and restores the texture view hidden there.
     */
    private fun hideError() {
        errorSurface.visibility = View.GONE
        errorGroup.visibility = View.GONE
        playerContainer?.textureView?.visibility = View.VISIBLE
        errorGroup.setOnClickListener(null)
    }

    /**
     * Swaps play/pause for play-again; a timeout of 0 keeps the controller on screen until
     * playback resumes.
     */
    private fun showPlayAgain() {
        playAgainButton.visibility = View.VISIBLE
        pausePlayFrame.visibility = View.GONE

        controller.showTimeoutMs = 0
        controller.show()
    }

    /**
     * Restores play/pause, clears the countdown text and returns the controller to its saved
     * timeout.
     */
    private fun hidePlayAgain() {
        pausePlayFrame.visibility = View.VISIBLE
        playAgainButton.visibility = View.INVISIBLE
        countdownView.text = ""
        controller.showTimeoutMs = controllerShowTimeoutMs
    }

    /**
     * Stores the current position in the container before detaching, so the next host can resume
     * there. It then removes this fragment's listener, subtitle output and controller from the
     * container.
     */
    private fun removePlayerContainer() {
        playerContainer?.let {
            val position = playerContainer?.player?.currentPosition ?: 0
            it.currentPosition = position
        }

        playerContainer?.player?.removeVideoListener(videoListener)
        playerContainer?.removeTextOutput(subtitleView)
        playerContainer?.controller = null
        playerContainer?.removeListener(listener)
        playerContainer = null

        controller.player = null
        subtitleView.setCues(null)

        if (errorGroup.visibility == View.VISIBLE) hideError()

        ccButton.setOnClickListener(null)
        playerContainer?.textureView?.setOnClickListener(null)
        exitButton.setOnClickListener(null)
        shareButton.setOnClickListener(null)
    }

    /**
     * Binds a container to this fragment's views. It needs the views from onCreateView, so it runs
     * from there or from setPlayer once the views exist.
     */
    private fun setPlayerInternal(playerContainer: PlayerContainer) {
        // Assigned first so the event listener, the click handlers and removePlayerContainer all
        // see this container.
        this.playerContainer = playerContainer

        playerContainer.player?.addVideoListener(videoListener)
        playerContainer.addListener(listener)

        titleView.bindOrHide(title) {
            text = title
        }

        // A fixed size pins the frame's layout params in pixels and drops the video listener, so
        // the aspect ratio no longer follows the video.
        if (videoHeight > 0 && videoWidth > 0) {
            val layoutParams = videoFrame.layoutParams
            layoutParams.height = videoHeight
            layoutParams.width = videoWidth
            videoFrame.layoutParams = layoutParams
            val frameLayoutParams = videoFrame.layoutParams
            frameLayoutParams?.height = videoHeight
            frameLayoutParams?.width = videoWidth
            videoFrame.layoutParams = frameLayoutParams
            playerContainer.player.removeVideoListener(videoListener)
        }

        // Moves the shared texture into this fragment's frame and routes subtitles and controls
        // here.
        playerContainer.setTextureParent(videoFrame)
        playerContainer.setTextOutput(subtitleView)
        playerContainer.controller = controller
        controller.player = playerContainer.player

        // Error takes precedence. A playing video starts with the controls hidden; otherwise the
        // controls and the remaining-time loop are shown.
        if (playerContainer.errored) {
            showError()
        } else if (playerContainer.playing()) {
            controller.hide()
        } else {
            controller.show()
            updateDuration()
        }

        playerContainer.textureView.setOnClickListener {
            controller.show()
            updateDuration()
        }

        // The share button reflects shareData as it is at bind time; setShareData alone does not
        // update a bound view.
        if (shareData == null) {
            shareButton.visibility = View.GONE
        } else {
            shareButton.visibility = View.VISIBLE
            shareButton.setOnClickListener { _ ->
                share(shareData!!)
            }
        }

        // The icon starts from the container's caption state, and the button appears only when
        // ccIndex is above 0.
        if (playerContainer.ccOn) ccButton.setImageResource(R.drawable.ic_closed_caption_white)
        if (playerContainer.ccIndex > 0) {
            ccButton.visibility = View.VISIBLE
            ccButton.setOnClickListener {
                // Each tap toggles captions on the container and then redraws the icon from its
                // new state.
                this.playerContainer?.toggleCC()
                if (this.playerContainer?.ccOn == true) ccButton.setImageResource(R.drawable.ic_closed_caption_white)
                else ccButton.setImageResource(R.drawable.ic_closed_caption_grey)
            }
        } else {
            ccButton.visibility = View.GONE
        }

        exitButton.setOnClickListener {
            returnToStream()
        }
    }

    private fun returnToStream() {
        // The host activity must implement PlayerActivity; the cast throws otherwise.
        val activity = activity as PlayerActivity
        activity.returnToStream(TAG)
    }

    private fun previous() {
        // Shows the spinner at once; the next player state change hides it again unless the player
        // is buffering.
        if (canPrevious) {
            val activity = activity as PlayerActivity
            activity.previous()
            showSpinner()
        }
    }

    private fun next() {
        if (canNext) {
            val activity = activity as PlayerActivity
            activity.next()
            showSpinner()
        }
    }

    /**
     * Enable and disable both keep the button visible and differ by icon and flag; remove hides
     * it. All need a context, so call them only while attached.
     */
    fun enablePrev() {
        canPrevious = true
        previousButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_skip_previous_white))
        previousButton.visibility = View.VISIBLE
    }

    fun disablePrev() {
        canPrevious = false
        previousButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_skip_previous_grey))
        previousButton.visibility = View.VISIBLE
    }

    fun removePrev() {
        canPrevious = false
        previousButton.visibility = View.GONE
    }

    fun enableNext() {
        canNext = true
        nextButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_skip_next_white))
        nextButton.visibility = View.VISIBLE
    }

    fun disableNext() {
        canNext = false
        nextButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_skip_next_grey))
        nextButton.visibility = View.VISIBLE
    }

    fun removeNext() {
        canNext = false
        nextButton.visibility = View.GONE
    }

    /**
     * The first call stores the container and enables audio; it binds at once if the views exist,
     * otherwise onCreateView binds it later. Later calls swap containers and bind at once.
     */
    fun setPlayer(playerContainer: PlayerContainer) {
        if (this.playerContainer == null) {
            playerContainer.enableAudio()
            this.playerContainer = playerContainer
            if (view != null) {
                // Clears the error that onCreateView showed when no container was set yet.
                if (errorGroup.visibility == View.VISIBLE) hideError()
                setPlayerInternal(playerContainer)
            }
        } else {
            // Unbind the old container first so its listeners and outputs stop reaching these
            // views.
            removePlayerContainer()
            setPlayerInternal(playerContainer)
        }
    }

    /**
     * Note the height-then-width order. The values are read only in setPlayerInternal, so set them
     * before setPlayer.
     */
    fun setPlayerSize(height: Int, width: Int) {
        videoHeight = height
        videoWidth = width
    }

    fun setTitle(title: String?) {
        this.title = title
    }

    fun setShareData(data: Shareable.Share?) {
        shareData = data
    }

    fun share(data: Shareable.Share) {
        val shareIntent = MlnUriIntents.shareIntent(requireContext(), data)
        requireContext().startActivity(shareIntent)
    }

    fun setAdBits(bits: ExoUtils.AdOverlayBits) {
        // Setting the same bits again is ignored. Otherwise the old bits return to their home
        // parent, and the new ones are added now if the view exists or later in onCreateView.
        if (bits != adOverlayBits) {
            adOverlayBits?.let { it.setNewParent(it.homeParent) }
            adOverlayBits = bits

            if (::adOverlayContainer.isInitialized) {
                addOverlay(adOverlayContainer)
            }
        }
    }

    fun removeAdBits() {
        // Only reparents the overlay; the constraints applied in addOverlay stay in this layout.
        adOverlayBits?.let { it.setNewParent(it.homeParent) }
        adOverlayBits = null
    }

    /**
     * Reparents the overlay into the given layout and pins R.id.ad_overlay to all four edges of
     * the video frame, so it covers the video. Cloning first keeps the layout's other constraints.
     */
    private fun addOverlay(constrainLayout: ConstraintLayout) {
        adOverlayBits?.let { bits ->
            bits.setNewParent(constrainLayout)

            with(ConstraintSet()) {
                clone(constrainLayout)

                connect(R.id.ad_overlay, ConstraintSet.TOP, R.id.video_frame, ConstraintSet.TOP)
                connect(R.id.ad_overlay, ConstraintSet.BOTTOM, R.id.video_frame, ConstraintSet.BOTTOM)
                connect(R.id.ad_overlay, ConstraintSet.START, R.id.video_frame, ConstraintSet.START)
                connect(R.id.ad_overlay, ConstraintSet.END, R.id.video_frame, ConstraintSet.END)

                applyTo(constrainLayout)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (activity as? AppCompatActivity)?.supportActionBar?.hide()
        // Remove ad view while in fullscreen
        (activity as? AdEnabledActivity)?.setAdsEnabled(false)

        // Orientation is read once per view creation, so a view recreated after rotation gets the
        // other layout.
        val root = when {
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ->
                inflater.inflate(R.layout.fragment_video_landscape, container, false)
            else -> inflater.inflate(R.layout.fragment_video_portrait, container, false)
        }

        videoFrame = root.findViewOfType(R.id.video_frame)
        spinner = root.findViewOfType(R.id.loading_spinner)
        spinner.indeterminateDrawable.setColorFilter(MobileLocalNews.getAppThemeTinter().tintFilter())
        videoFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT

        adOverlayContainer = root.findViewOfType(R.id.constraint_container)
        // Adds ad bits that were set before this view existed.
        addOverlay(adOverlayContainer)

        errorGroup = root.findViewOfType(R.id.error_group)
        errorSurface = root.findViewOfType(R.id.error_gif_surface)

        titleView = root.findViewOfType(R.id.title)
        subtitleView = root.findViewOfType(R.id.subtitle_view)
        subtitleView.setUserDefaultStyle()
        subtitleView.setUserDefaultTextSize()

        controller = root.findViewOfType(R.id.controller)
        // Read before showPlayAgain can change the timeout, so this is the layout's value.
        controllerShowTimeoutMs = controller.showTimeoutMs
        countdownView = controller.findViewOfType(R.id.next_countdown)
        pausePlayFrame = controller.findViewById(R.id.pause_play_frame)

        playAgainButton = controller.findViewOfType(R.id.play_again)
        // Restarts from the beginning; the resulting state change also runs hidePlayAgain and
        // cancels the countdown.
        playAgainButton.setOnClickListener {
            playerContainer?.player?.seekTo(0)
            hidePlayAgain()
        }
        durationView = controller.findViewOfType(R.id.duration)
        ccButton = controller.findViewOfType(R.id.closed_caption)
        val prevButton = controller.findViewOfType<ImageButton>(R.id.previous)
        prevButton.setOnClickListener {
            previous()
        }
        previousButton = prevButton
        val nxtButton = controller.findViewOfType<ImageButton>(R.id.next)
        nxtButton.setOnClickListener {
            next()
        }
        nextButton = nxtButton

        shareButton = root.findViewOfType(R.id.share)
        // Early default; setPlayerInternal sets the final share state.
        if (shareData == null) {
            shareButton.visibility = View.GONE
        }
        exitButton = root.findViewOfType(R.id.exit_fullscreen)

        // With no container yet, the error surface stands in until setPlayer binds one.
        if (playerContainer != null) {
            setPlayerInternal(playerContainer!!)
        } else {
            showError()
        }

        return root
    }

    override fun onDestroyView() {
        (activity as AppCompatActivity).supportActionBar?.show()
        // Restore ads enabled state
        (activity as? AdEnabledActivity)?.setAdsEnabled(true)
        removePlayerContainer()

        controller.player = null
        subtitleView.setCues(null)

        if (errorGroup.visibility == View.VISIBLE) hideError()

        ccButton.setOnClickListener(null)
        exitButton.setOnClickListener(null)
        shareButton.setOnClickListener(null)
        super.onDestroyView()
    }

    override fun onDetach() {
        // Clearing canNext makes any pending countdown tick return without calling next() on a
        // detached fragment.
        canNext = false
        super.onDetach()
    }
}

/**
 * Finds the child view with the given id, failing with a descriptive message if it is missing or of another type.
 */
private inline fun <reified T : View> View.findViewOfType(id: Int): T =
    findViewById<View>(id) as? T
        ?: throw IllegalStateException(
            "Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}"
        )
