/*
 * A fragment shows a slide-in audio dashboard driven by the media session whose token it receives
 * in its arguments. onCreate reads the token, onCreateView wires the AudioDashboardViewGroup and
 * the click-out view, and onActivityCreated builds the presenter, so the presenter and views exist
 * only after those steps. The presenter is attached only while the dashboard is visible and the
 * fragment is started. It pushes state in through updateState, setTimeline, setPosition and
 * setMetadata. Clicks, seek-bar drags and vertical swipes go back to the presenter or change
 * visibility through an animator on the view's slideAmount.
 */
package com.obdaro.android.mln.audio.views

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.media.session.MediaSessionCompat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.SeekBar

import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.audio.data.AudioMetadata
import com.ixrotor.android.mln.kotlin.extensions.findDrawable

class AudioDashboardFragment : Fragment(), View.OnClickListener, SeekBar.OnSeekBarChangeListener, AudioDashPresenter.View, View.OnTouchListener {

    companion object {
        /**
         * Length in milliseconds of every slide animation built by createAnimator.
         */
        private var ANIMATION_DURATION = 333L
        /**
         * Bundle key built from the class's simple name, giving
         * "AudioDashboardFragment.ARGS_SESSION_TOKEN".
         */
        private val ARGS_SESSION_TOKEN = AudioDashboardFragment::class.java.simpleName + ".ARGS_SESSION_TOKEN"

        @JvmStatic
        fun newInstance(token: MediaSessionCompat.Token): AudioDashboardFragment {
            // The token goes into the fragment arguments, which is where onCreate looks for it.
            return AudioDashboardFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARGS_SESSION_TOKEN, token)
                }
            }
        }
    }

    /**
     * The activity implements this to be told when the dashboard should be removed.
     */
    interface DashboardHost {
        fun onRemoveDashboard(dashboard: AudioDashboardFragment)
    }

    private lateinit var dashboardView: AudioDashboardViewGroup
    private lateinit var clickOutView: View
    private lateinit var presenter: AudioDashPresenter
    private lateinit var token: MediaSessionCompat.Token
    private lateinit var optionsIcon: Drawable
    private var visibleAnimation: ObjectAnimator? = null
    // Seek position chosen by the user while dragging; overrides playback position updates
    private var userSeeking: Int? = null
    private var initialTouchPoint: Float = -1f
    /**
     * Intended visibility, set by toggleVisible and by the swipe handler; onStart reattaches the
     * presenter only when it is true.
     */
    var isDashVisible: Boolean = false
        private set

    fun toggleVisible() {
        isDashVisible = !isDashVisible
        // A running animation is cancelled first so that two animators never drive slideAmount at
        // once.
        visibleAnimation?.cancel()
        visibleAnimation = createAnimator(isDashVisible).apply { start() }

        // Presenter updates flow only while the dashboard is shown.
        if (isDashVisible) {
            presenter.attachView(this)
        } else {
            presenter.detachView()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a token the fragment cannot be built, so this throws; the options menu is
        // enabled only when a token is present.
        arguments?.getParcelable<MediaSessionCompat.Token>(ARGS_SESSION_TOKEN)?.let { sessionToken ->
            token = sessionToken
            setHasOptionsMenu(true)
        } ?: throw IllegalStateException("Unable to create audio dashboard fragment without a token")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_audio_dashboard, container, false).apply {
            // content_root must be an AudioDashboardViewGroup, otherwise creation fails with the
            // resource entry name in the message.
            findViewById<View>(R.id.content_root)
                    .let { it as? AudioDashboardViewGroup }
                    ?.let {
                        dashboardView = it
                        dashboardView.setControlListener(this@AudioDashboardFragment)
                        dashboardView.setSeekBarListener(this@AudioDashboardFragment)
                        dashboardView.setOnTouchListener(this@AudioDashboardFragment)
                    } ?: throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(R.id.content_root)} and type ${AudioDashboardViewGroup::class.java.simpleName}")

            // Tapping the click-out area reaches onClick, which toggles the dashboard.
            findViewById<View>(R.id.dash_click_out)
                    .also { clickOutView = it ?: throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(R.id.dash_click_out)} and type ${View::class.java.simpleName}") }
                    .setOnClickListener(this@AudioDashboardFragment)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val fragmentContext = requireActivity()
        // The icon is tinted once here, and onCreateOptionsMenu reads it afterwards.
        optionsIcon = fragmentContext.findDrawable(R.drawable.ic_audio_dash).apply {
            setColorFilter(MobileLocalNews.getAppThemeTinter().invertibleColorFilter())
        }

        // The presenter needs the activity as context, so it can only be created once the activity
        // exists.
        presenter = MediaSessionInteractor.Impl(fragmentContext, token).let { sessionInteractor ->
            AudioDashPresenter(sessionInteractor)
        }
    }

    override fun onStart() {
        super.onStart()
        if (isDashVisible) {
            presenter.attachView(this)
        }
    }

    override fun onStop() {
        super.onStop()
        // Detaches whether or not the dashboard is visible.
        presenter.detachView()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Group 0, id 0, order 1; onOptionsItemSelected recognises the item by its title, not by
        // its id.
        menu?.add(0, 0, 1, R.string.audio_dashboard)
                ?.setIcon(optionsIcon)
                ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return if (item?.title == getString(R.string.audio_dashboard)) {
            toggleVisible()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun updateState(hasNext: Boolean, hasPrevious: Boolean, isLoading: Boolean, isPlaying: Boolean) {
        dashboardView.apply {
            setHasNext(hasNext)
            setHasPrevious(hasPrevious)
            // Loading wins over playing: with isLoading and isPlaying both true, the loading mode
            // is shown.
            when {
                isLoading -> setPlayModeLoading()
                isPlaying -> setPlayModePlaying()
                else -> setPlayModePaused()
            }
        }
    }

    /**
     * isSeekable is not used; only the enabled flag reaches the view.
     */
    override fun setTimeline(isEnabled: Boolean, isSeekable: Boolean) {
        dashboardView.setPositionEnabled(isEnabled)
    }

    override fun setPosition(positionMs: Int, durationMs: Int) {
        // While the user drags, their position wins: with userSeeking 30000 and playback at 12000,
        // the bar shows 30000.
        dashboardView.updatePosition(userSeeking ?: positionMs, durationMs)
    }

    override fun setMetadata(metadata: AudioMetadata?) {
        dashboardView.setTitle(metadata?.title)
        dashboardView.setStationImage(metadata?.iconUrl)
        dashboardView.setAuthor(metadata?.description)
    }

    /**
     * If the activity does not implement DashboardHost, nothing happens.
     */
    override fun releaseSession() {
        (activity as? DashboardHost)?.onRemoveDashboard(this)
    }

    override fun onClick(view: View?) {
        val viewID = view?.id
        when {
            // clickOutView is checked first, and any id not listed throws.
            viewID == clickOutView.id -> toggleVisible()
            viewID == R.id.prevButton -> presenter.skipToPrevious()
            viewID == R.id.playButton -> presenter.pausePlay()
            viewID == R.id.nextButton -> presenter.skipToNext()
            else -> throw IllegalArgumentException("Received onClick for unknown view $view")
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // The finger's starting screen Y is kept as the reference for the drag.
            MotionEvent.ACTION_DOWN -> initialTouchPoint = event.rawY
            MotionEvent.ACTION_UP -> {
                // Dashboard hides once dragged up by more than a twentieth of the screen height
                val threshold = (resources.displayMetrics.heightPixels / 20)
                // Taking a 1920 px screen, a touch down at 800 needs an up below 704 to hide. An
                // up at 750 keeps the dashboard shown, while one at 700 hides it. This path
                // neither attaches nor detaches the presenter and does not cancel
                // visibleAnimation.
                val showAnim = event.rawY >= (initialTouchPoint - threshold)
                createAnimator(showAnim).start()
                isDashVisible = showAnim
                // -1 marks that no drag is in progress.
                initialTouchPoint = -1f
            }
            MotionEvent.ACTION_MOVE -> {
                // Only upward drags move the dashboard: down at 800 and now at 760 gives
                // translationY -40. A downward drag pins it at y 0.
                if (event.rawY < initialTouchPoint) dashboardView.translationY = -(initialTouchPoint - event.rawY)
                else dashboardView.y = 0F
            }
        }
        // Every event is consumed so that the MOVE and UP events of the gesture keep arriving
        // here.
        return true
    }

    override fun onProgressChanged(view: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress set by setPosition has fromUser false and is ignored here.
        if (fromUser) {
            userSeeking = progress
            presenter.onPositionChanged(progress)
        }
    }

    override fun onStartTrackingTouch(seekbar: SeekBar?) {
        // Seeds the drag with the current position, so a touch without movement still seeks to
        // that spot.
        userSeeking = dashboardView.seekPosition
    }

    override fun onStopTrackingTouch(seekbar: SeekBar?) {
        (userSeeking ?: -1).also {
            userSeeking = null
            if (it > -1) presenter.seekTo(it)
        }
    }

    private fun createAnimator(visible: Boolean): ObjectAnimator {
        // With a single target value the animator runs from the current slideAmount to 1 when
        // showing or 0 when hiding.
        return ObjectAnimator
                .ofFloat(dashboardView, "slideAmount", if (visible) 1f else 0f)
                .apply {
                    duration = ANIMATION_DURATION
                    interpolator = DecelerateInterpolator()
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) {}

                        override fun onAnimationEnd(animation: Animator?) {
                            // The dashboard becomes GONE only after hiding has finished, so the
                            // slide-out stays visible.
                            if (!visible) dashboardView.visibility = View.GONE
                        }

                        // A cancelled hide leaves the dashboard VISIBLE, because GONE is set only
                        // in onAnimationEnd.
                        override fun onAnimationCancel(animation: Animator?) {}

                        override fun onAnimationStart(animation: Animator?) {
                            // Made visible in both directions so that the slide can be seen. The
                            // click-out area is shown only while the dashboard is shown.
                            dashboardView.visibility = View.VISIBLE
                            clickOutView.visibility = if (visible) View.VISIBLE else View.GONE
                        }

                    })
                }
    }
}
