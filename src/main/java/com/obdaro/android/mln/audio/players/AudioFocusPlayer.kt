/*
 * Wraps a SimplePlayer so that playback starts only while this object holds audio focus. play only
 * requests focus, and the wrapped player actually starts in claimFocus, reached through a granted
 * request or a later AUDIOFOCUS_GAIN callback. pause and stop halt the player, abandon focus and
 * tell the listener. FocusState tracks whether focus is absent, pending, held or lost to ducking.
 * The other SimplePlayer calls are passed straight through to the wrapped player.
 */
package com.obdaro.android.mln.audio.players

import android.media.AudioManager
import android.media.AudioManager.AUDIOFOCUS_GAIN
import android.media.AudioManager.AUDIOFOCUS_LOSS
import android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
import android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
import android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED
import android.media.AudioManager.OnAudioFocusChangeListener
import android.media.AudioManager.STREAM_MUSIC
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import timber.log.Timber

internal class AudioFocusPlayer(
  private val audioManager: AudioManager,
  private val player: SimplePlayer,
  listener: OnFocusChangeListener
) : SimplePlayer, OnAudioFocusChangeListener {

  private enum class FocusState {
    NO_FOCUS, REQUESTED, GRANTED, DUCKING
  }

  interface OnFocusChangeListener {
    fun onFocusChanged(hasFocus: Boolean)
    fun onFocusLost()
  }

  private val listener: OnFocusChangeListener? by WeakRef(listener)
  private var state = FocusState.NO_FOCUS
  /**
   * Holds the caller's last duck choice, which is reapplied whenever focus is claimed.
   */
  private var duckRequested: Boolean = false

  override fun play() {
    Timber.d("play requested (%s)", state)
    // Only a NO_FOCUS state leads to a request. After a transient loss the state is REQUESTED, so
    // play does nothing until AUDIOFOCUS_GAIN arrives.
    requestFocus()
  }

  override fun pause() {
    Timber.d("pause requested (%s)", state)
    player.pause()
    releaseFocus()
  }

  override fun stop() {
    Timber.d("stop requested (%s)", state)
    player.stop()
    releaseFocus()
  }

  override fun duck(duck: Boolean) {
    Timber.d("duck requested (%s)", state)
    duckRequested = duck
    // While focus loss forces ducking, a caller's request is only stored so it cannot lift the
    // forced ducking. claimFocus applies it later.
    if(state != FocusState.DUCKING) player.duck(duck)
  }

  override fun onAudioFocusChange(focusChange: Int) {
    when (focusChange) {
      AUDIOFOCUS_LOSS -> {
        Timber.d("Audio focus lost, alerting that the user is doing something that got focus for indeterminate duration")
        // Focus is not abandoned here, so the state stays non-NO_FOCUS; a later pause or stop
        // still abandons it, and a regained focus resumes through claimFocus.
        state = FocusState.REQUESTED
        listener?.onFocusLost()
      }
      AUDIOFOCUS_LOSS_TRANSIENT -> {
        Timber.d("Audio focus lost transient, pausing player")
        state = FocusState.REQUESTED
        // The player pauses but keeps its pending state, so AUDIOFOCUS_GAIN restarts it
        // automatically.
        player.pause()
      }
      AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
        Timber.d("Audio focus lost but can duck")
        state = FocusState.DUCKING
        player.duck(true)
      }
      AUDIOFOCUS_GAIN -> {
        // Other party has released focus. Resetting control to the player.
        Timber.d("Audio focus granted to listener, reverting control to player")
        claimFocus()
      }
      else -> {
      }
    }
  }

  private fun requestFocus() {
    if (state == FocusState.NO_FOCUS) {
      Timber.d("Requesting Audio focus")
      // Passing this as the listener routes all later focus changes to onAudioFocusChange; a
      // delayed grant would arrive there as AUDIOFOCUS_GAIN.
      if (audioManager.requestAudioFocus(this@AudioFocusPlayer, STREAM_MUSIC, AUDIOFOCUS_GAIN) == AUDIOFOCUS_REQUEST_GRANTED) {
        claimFocus()
      }
      else {
        // A refused request leaves no focus held or pending, so a later play asks again.
        state = FocusState.NO_FOCUS
      }
    }
  }

  private fun releaseFocus() {
    if (state != FocusState.NO_FOCUS) {
      Timber.d("Releasing audio focus per request")
      audioManager.abandonAudioFocus(this@AudioFocusPlayer)
    }
    // The listener hears about the release only when focus was actually held or pending, so
    // repeated pause or stop calls do not produce duplicate callbacks.
    val changed = state != FocusState.NO_FOCUS
    state = FocusState.NO_FOCUS
    if (changed) {
      listener?.onFocusChanged(false)
    }
  }

  private fun claimFocus() {
    Timber.d("Playing player as requested with audio focus")
    // Regaining focus from REQUESTED or DUCKING counts as a change. The duck setting is restored
    // before play, so playback resumes at the requested volume.
    val changed = state != FocusState.GRANTED
    state = FocusState.GRANTED
    player.duck(duckRequested)
    player.play()
    if (changed) {
      listener?.onFocusChanged(true)
    }
  }

  override fun getDurationMs(): Long = player.getDurationMs()
  override fun getPositionMs(): Long = player.getPositionMs()
  override fun getState(): SimplePlayer.State = player.getState()
  override fun isSeekable(): Boolean = player.isSeekable()
  override fun load(uri: String, resume: Boolean) = player.load(uri, resume)
  override fun release() = player.release()
  override fun seek(pos: Long) = player.seek(pos)
  override fun setListener(listener: SimplePlayer.Listener) = player.setListener(listener)
}
