/*
 * Mirrors media-session playback callbacks into a notification view and decides whether that
 * notification is absent, foreground or background. Each listener callback from the
 * MediaSessionInteractor updates cached flags, metadata or position, then calls syncView. syncView
 * compares the last applied ViewState with a target derived from isShowing and isPlaying, and then
 * builds, tears down or incrementally updates the view. attach must come first because it connects
 * to the controller and resets viewState; detach drops the view and disconnects. previous, next
 * and playPause forward user controls to the controller.
 */
package com.obdaro.android.mln.audio.notification

import android.support.v4.media.session.PlaybackStateCompat
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.audio.data.AudioMetadata
import com.obdaro.mlndata.content.uri.MlnUri
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import timber.log.Timber

internal class AudioNotificationPresenter(
  val controller: MediaSessionInteractor
) : MediaSessionInteractor.Listener {

  interface View {
    fun setActions(hasPrevious: Boolean, hasNext: Boolean, isPlaying: Boolean)
    fun setMetadata(icon: String?, title: String?, description: String?, navUri: MlnUri?)
    fun setLoading(isLoading: Boolean)
    fun setPosition(position: Long?)
    fun setForeground(foreground: Boolean)
    fun clearNotification(stopForeground: Boolean)
    fun updateNotification()
    fun setReceiverEnabled(enable: Boolean)
  }

  private enum class ViewState {
    IDLE, // Idle, no notification is active
    FOREGROUND, // A Foreground notification is active
    BACKGROUND  // A Background notification is active
  }

  private var metadata: AudioMetadata? = null
  private var hasPrevious: Boolean = false
  private var hasNext: Boolean = false
  private var isPlaying: Boolean = false
  private var isLoading: Boolean = false
  private var isShowing: Boolean = false
  /**
   * Writing showing always re-syncs the view, whereas the internal isShowing writes in
   * onStateChanged do not sync on their own.
   */
  var showing: Boolean
    get() = isShowing
    set(v) {
      isShowing = v
      syncView()
    }
  private var viewState: ViewState = ViewState.IDLE
  private var position: Long? = null

  private var viewRef: View? by WeakRef()

  fun attach(view: View) {
    viewRef = view
    // Resetting to IDLE makes the next syncView treat a newly attached view as empty and rebuild
    // the whole notification through createNotification.
    viewState = ViewState.IDLE
    controller.connect(this)
    syncView()
  }

  fun detach() {
    viewRef = null
    viewState = ViewState.IDLE
    controller.disconnect()
  }

  fun previous() {
    controller.skipToPrevious()
  }

  fun next() {
    controller.skipToNext()
  }

  fun playPause() {
    when {
      // The choice relies on the last state reported through onStateChanged, not on a fresh query
      // to the controller.
      isPlaying -> controller.pause()
      else -> controller.play()
    }
  }

  override fun onMetaDataChanged(metadata: AudioMetadata?) {
    // Identical metadata, including null followed by null, is ignored, so the view only receives
    // setMetadata calls for real changes.
    if (this.metadata != metadata) {
      this.metadata = metadata
      syncView(dataUpdate = true)
    }
  }

  override fun onPositionChanged(position: Long) {
    this.position = position
    syncView()
  }

  override fun onStateChanged(state: Int, actions: Long) {
    // A capability is present when its bit is set in the actions mask, because the infix and binds
    // tighter than the comparison.
    val previous = actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS > 0
    val next = actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT > 0
    val playing = state == PlaybackStateCompat.STATE_PLAYING
    val loading = state == PlaybackStateCompat.STATE_BUFFERING

    val dirty = previous != hasPrevious
        || next != hasNext
        || playing != isPlaying
        || loading != isLoading

    hasPrevious = previous
    hasNext = next
    isPlaying = playing
    isLoading = loading

    // A playing state can make the notification appear here, but this code never hides it.
    if (isPlaying && !isShowing) {
      isShowing = true
    }

    // Only changes to the four flags trigger a sync; a repeated identical state does not cause a
    // notification redraw.
    if (dirty) {
      syncView(actionUpdate = true)
    }
  }

  override fun onSessionDied() {
    // Clearing isShowing makes the target IDLE, which removes the notification; isLoading and
    // position keep their old values.
    isShowing = false
    hasPrevious = false
    hasNext = false
    isPlaying = false
    metadata = null
    syncView()
  }

  // Keeps the view in a consistent state, tearing down and rebuilding the notification to match the current state.
  @Suppress("MemberVisibilityCanPrivate")
  fun syncView(dataUpdate: Boolean = false, actionUpdate: Boolean = false) {
    val view = viewRef ?: return

    // For example, isShowing true with isPlaying false gives BACKGROUND, while isShowing false
    // gives IDLE whatever the playback state.
    val targetState = when {
      !isShowing -> ViewState.IDLE
      isPlaying -> ViewState.FOREGROUND
      else -> ViewState.BACKGROUND
    }
    val foreground = targetState == ViewState.FOREGROUND

    if (viewState != targetState) {
      Timber.i("syncing view from $viewState -> $targetState")
    }

    when {
      // Moving from hidden to shown pushes every field before the receiver and foreground mode are
      // enabled, so the first notification is complete.
      viewState == ViewState.IDLE && targetState != ViewState.IDLE -> {
        createNotification(view)
        view.setReceiverEnabled(true)
        view.setForeground(foreground)
      }
      viewState != ViewState.IDLE && targetState == ViewState.IDLE -> {
        view.setReceiverEnabled(false)
        // stopForeground is true only when the notification being removed was the foreground one.
        view.clearNotification(stopForeground = viewState == ViewState.FOREGROUND)
      }
      // Both states are shown, so only the parts flagged by the caller are re-sent, and position
      // is always refreshed.
      viewState !== ViewState.IDLE && targetState !== ViewState.IDLE -> {
        if (actionUpdate) {
          view.setActions(hasPrevious, hasNext, isPlaying)
          view.setLoading(isLoading)
        }
        if (dataUpdate) {
          view.setMetadata(metadata?.iconUrl, metadata?.title, metadata?.description, metadata?.navUri)
        }
        updatePosition(view)

        // A FOREGROUND/BACKGROUND switch goes through setForeground; otherwise the existing
        // notification is simply redrawn.
        if (viewState != targetState) {
          Timber.d("Setting notification to foreground=%B", foreground)
          view.setForeground(foreground)
        }
        else view.updateNotification()
      }
    }
    // Recording the applied state lets the next call work out which transition branch applies.
    viewState = targetState
  }

  private fun createNotification(view: View) {
    view.setActions(hasPrevious, hasNext, isPlaying)
    view.setMetadata(metadata?.iconUrl, metadata?.title, metadata?.description, metadata?.navUri)
    view.setLoading(isLoading)
    updatePosition(view)
  }

  private fun updatePosition(view: View) {
    // Position is shown only while playing with a positive metadata duration. When paused, or with
    // missing metadata or a zero duration, it is null.
    var duration = 0L
    if (isPlaying) {
      duration = metadata?.duration ?: 0
    }
    if (duration <= 0) {
      view.setPosition(null)
    } else {
      view.setPosition(position)
    }
  }
}
