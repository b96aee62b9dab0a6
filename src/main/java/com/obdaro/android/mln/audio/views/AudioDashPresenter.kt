/*
 * Keeps the last session state, allowed actions, duration, position and metadata that the
 * interactor reports, and pushes them to the attached view. attachView stores the view, connects
 * the interactor with this presenter as its listener, and shows the cached values at once.
 * detachView disconnects before it clears the view. State and metadata callbacks update the cache
 * and call publish, which redraws everything; position callbacks and timeline drags only move the
 * timeline. Taps and drags from the view go to the interactor's transport controls.
 */
package com.obdaro.android.mln.audio.views

import android.support.v4.media.session.PlaybackStateCompat
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.audio.data.AudioMetadata

/**
 * The mini-player's rules: its buttons follow the session's state and allowed actions, its
 * timeline the position and duration (seekable only when the session allows seeking), and it
 * drives the session's transport controls.
 */
class AudioDashPresenter(private val interactor: MediaSessionInteractor) : MediaSessionInteractor.Listener {
    /**
     * Null until attachView and after detachView; while it is null, updates are still cached and
     * are shown on the next attach.
     */
    private var viewRef: View? by WeakRef(null)
    /**
     * Until the first onStateChanged, STATE_NONE and an empty action mask make publish show no
     * next or previous, not loading, not playing and a non-seekable timeline.
     */
    private var state = PlaybackStateCompat.STATE_NONE
    private var actions = 0L
    private var durationMs = 0
    private var positionMs = 0
    private var metadata: AudioMetadata? = null

    fun attachView(view: View) {
        viewRef = view
        // The view is set first, so callbacks that come during connect can already draw.
        interactor.connect(this)
        publish()
    }

    fun detachView() {
        interactor.disconnect()
        viewRef = null
    }

    /**
     * Any state other than STATE_PLAYING, including buffering or paused, makes the button call
     * play.
     */
    fun pausePlay() = if (state == PlaybackStateCompat.STATE_PLAYING) interactor.pause() else interactor.play()

    fun skipToNext() = interactor.skipToNext()

    fun skipToPrevious() = interactor.skipToPrevious()

    /** a drag of the timeline shows the new position before it is sought */
    fun onPositionChanged(position: Int) {
        // The dragged position is kept so that a publish before the next session update shows the
        // drag rather than the old position.
        positionMs = position
        viewRef?.setPosition(positionMs, durationMs)
    }

    fun seekTo(position: Int) = interactor.seekTo(position.toLong())

    override fun onSessionDied() {
        viewRef?.releaseSession()
    }

    override fun onMetaDataChanged(metadata: AudioMetadata?) {
        this.metadata = metadata
        // A missing metadata or duration gives 0 and a negative one is clamped to 0, e.g. -1
        // becomes 0, which disables the timeline in publish.
        durationMs = metadata?.duration?.toInt()?.coerceAtLeast(0) ?: 0
        publish()
    }

    override fun onStateChanged(state: Int, actions: Long) {
        this.state = state
        this.actions = actions
        publish()
    }

    override fun onPositionChanged(position: Long) {
        // Only the timeline is redrawn; buttons and metadata wait for the next state or metadata
        // change.
        positionMs = position.toInt()
        viewRef?.setPosition(positionMs, durationMs)
    }

    private fun publish() {
        // Without a view nothing is drawn; attachView calls publish again.
        val view = viewRef ?: return
        view.setMetadata(metadata)
        // Each button flag tests one bit of the action mask, e.g. a mask holding only
        // ACTION_SKIP_TO_NEXT gives hasNext true and hasPrevious false; buffering and connecting
        // both count as loading.
        view.updateState(
                hasNext = actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT != 0L,
                hasPrevious = actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS != 0L,
                isLoading = state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_CONNECTING,
                isPlaying = state == PlaybackStateCompat.STATE_PLAYING)
        // A duration of 0 disables the timeline even when ACTION_SEEK_TO is allowed; seeking needs
        // both a duration and that bit.
        view.setTimeline(durationMs > 0, actions and PlaybackStateCompat.ACTION_SEEK_TO != 0L)
        view.setPosition(positionMs, durationMs)
    }

    interface View {
        fun updateState(hasNext: Boolean, hasPrevious: Boolean, isLoading: Boolean, isPlaying: Boolean)
        fun setTimeline(isEnabled: Boolean, isSeekable: Boolean)
        fun setPosition(positionMs: Int, durationMs: Int)
        fun setMetadata(metadata: AudioMetadata?)
        fun releaseSession()
    }
}
