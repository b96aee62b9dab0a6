/*
 * Tracks whether this presenter's URL is the one playing in a media session and turns toggle
 * requests into a playlist start through the view or into play/pause through the interactor.
 * Playback state arrives through the listener callbacks, and attach/detach control when the
 * interactor is connected.
 */
package com.obdaro.android.mln.audio.views

import android.support.v4.media.session.PlaybackStateCompat
import com.obdaro.android.mln.audio.MediaSessionInteractor
import com.obdaro.android.mln.audio.data.AudioMetadata
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

class StreamingAudioPresenter(val audioUrl: String) : MediaSessionInteractor.Listener {

  private var viewRef: View? by WeakRef(null)

  private var isPlaying = false
  private var isConnected = false
  private var playingUrl: String? = null
  private var sessionInteractor: MediaSessionInteractor? = null

  fun attach(view: View) {
    viewRef = view
    view.setPlaying(isPlaying)
    // setInteractor reads this flag to decide whether to connect a replacement interactor right
    // away.
    isConnected = true

    sessionInteractor?.connect(this)
  }

  fun detach() {
    viewRef = null
    isConnected = false
    sessionInteractor?.disconnect()
  }

  fun setInteractor(interactor: MediaSessionInteractor?) {
    val oldInteractor = sessionInteractor
    sessionInteractor = interactor

    if (isConnected) {
      oldInteractor?.disconnect()
      sessionInteractor?.connect(this)
    }
  }

  fun togglePlayPause() {
    val currInteractor = sessionInteractor

    when {
      // If another URL is playing, playingUrl differs and a new playlist starts. If the URL
      // matches and the session is playing but no interactor is set, neither branch applies.
      audioUrl != playingUrl || (!isPlaying && currInteractor == null) ->
        viewRef?.startAudio()

      currInteractor != null -> when {
        isPlaying -> currInteractor.pause()
        else -> currInteractor.play()
      }
    }
  }

  override fun onPositionChanged(position: Long) {
    // unused
  }

  override fun onMetaDataChanged(metadata: AudioMetadata?) {
    playingUrl = metadata?.url
  }

  override fun onStateChanged(state: Int, actions: Long) {
    val playing = state == PlaybackStateCompat.STATE_PLAYING

    // isPlaying always follows the session, but the view is told only when this URL is current and
    // the state flips.
    val update = playingUrl == audioUrl && playing != isPlaying
    isPlaying = playing

    if (update) viewRef?.setPlaying(isPlaying)
  }

  override fun onSessionDied() {
    isPlaying = false
    // The flag stays true only while a view is attached, so a later interactor still connects.
    isConnected = viewRef != null
    viewRef?.setPlaying(isPlaying)
  }

  interface View {

    fun startAudio()
    fun setPlaying(isPlaying: Boolean)
  }
}
