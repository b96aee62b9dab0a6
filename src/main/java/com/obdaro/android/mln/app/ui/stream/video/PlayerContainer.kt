/*
 * Bundles one SimpleExoPlayer with its TextureView, track selector and bandwidth meter, and keeps
 * the per-item playback state a list view holder needs. buildContainer creates the parts; init
 * binds the texture and registers an internal listener. That listener finds the caption track on
 * track changes, schedules an advance to the next video 4 seconds after an error (only while
 * attached), and on READY sets volume and requests audio focus from audioOn. destroy must be the
 * last call, as it releases the player.
 */
package com.obdaro.android.mln.app.ui.stream.video

import android.content.Context
import android.media.AudioManager
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import com.obdaro.android.mln.app.ui.stream.video.interfaces.PlayerActivity
import com.obdaro.android.mln.video.ExoUtils
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.text.TextOutput
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import java.util.Timer
import java.util.TimerTask

class PlayerContainer(
    val context: Context,
    val textureView: TextureView,
    val player: SimpleExoPlayer,
    private val trackSelector: DefaultTrackSelector,
    val bandwidthMeter: DefaultBandwidthMeter
) {
  companion object {
    @JvmStatic
    fun buildContainer(context: Context): PlayerContainer {
      val bandwidthMeter = DefaultBandwidthMeter()
      // The same bandwidth meter is given to the player builder and kept on the container.
      val (player, selector) = ExoUtils.buildPlayerBits(context, bandwidthMeter)
      val textureView = TextureView(context)
      return PlayerContainer(context, textureView, player, selector, bandwidthMeter)
    }
  }

  /**
   * Set only by viewHolderAttached/viewHolderDetached; errors while detached schedule no advance.
   */
  var attached: Boolean = false
  var errored: Boolean = false
  var controller: PlayerControlView? = null
  var autoPlay: Boolean = false
  /**
   * Blocks repeated next() calls until playback reaches READY or an error occurs.
   */
  var switchingVideo: Boolean = false
  /**
   * Consulted on each READY state to decide between full volume with audio focus and silence.
   */
  var audioOn = false

  /**
   * Gaining focus resumes playback and a full gain also restores volume; losses pause, and a
   * duckable loss only halves the volume.
   */
  private val audioListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
    when (focusChange) {
      AudioManager.AUDIOFOCUS_GAIN -> {
        player.volume = 1f
        player.playWhenReady = true
      }
      AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> {
        player.playWhenReady = true
      }
      AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> {
        player.playWhenReady = true
      }
      AudioManager.AUDIOFOCUS_LOSS -> {
        player.playWhenReady = false
      }
      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
        player.playWhenReady = false
      }
      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
        player.volume = 0.5f
      }
    }
  }

  fun previous() {
    // Unlike next(), this ignores autoPlay and switchingVideo.
    val activity = (context as? PlayerActivity)
    if (activity != null) {
      activity.previous()
      switchingVideo = true
    }
  }

  fun next() {
    // Also run from the error TimerTask, on the timer's thread.
    if (autoPlay && !switchingVideo) {
      errored = false
      val activity = (context as? PlayerActivity)
      if (activity != null) {
        activity.next()
        switchingVideo = true
      }
    }
  }

  fun playing(): Boolean {
    return player.playWhenReady
  }

  /**
   * -1 means no caption track; recomputed on every track change.
   */
  var ccIndex: Int = -1
  /**
   * Survives track changes, so captions are turned back on for the next video.
   */
  var ccOn: Boolean = false

  private fun disableCC() {
    // ccOn becomes false only if disabling reports success.
    ccOn = !ExoUtils.enableTextTrack(trackSelector, ccIndex, false)
  }

  private fun enableCC() {
    // Disabling first clears any previous text selection before enabling.
    disableCC()
    ccOn = ExoUtils.enableTextTrack(trackSelector, ccIndex, true)
  }

  fun toggleCC() {
    // Does nothing while no caption track is known.
    if (ccIndex >= 0) {
      if (ccOn) {
        disableCC()
      } else {
        enableCC()
      }
    }
  }

  fun mute() {
    audioOn = false
    player.volume = 0f
  }

  fun enableAudio() {
    audioOn = true
    player.volume = 1f
  }

  fun setTextureParent(newParent: ViewGroup) {
    if (newParent != textureParent) {
      textureParent?.removeView(textureView)
      // Index 0 puts the video under the parent's other children; the old parent is detached first
      // because a view may have only one parent.
      newParent.addView(textureView, 0)
      // Unbinding and rebinding makes the player attach to the moved view's surface.
      player.setVideoTextureView(null)
      player.setVideoTextureView(textureView)
      textureParent = newParent
    }
  }

  private var textureParent: ViewGroup? = null

  fun addListener(listener: Player.EventListener) {
    player.addListener(listener)
  }

  fun removeListener(listener: Player.EventListener) {
    player.removeListener(listener)
  }

  fun destroy() {
    controller = null
    cancelNext()
    releaseAudio()
    player.removeListener(playerEventListener)
    textureParent?.removeView(textureView)
    textureParent = null
    player.clearVideoTextureView(textureView)
    player.release()
  }

  fun releaseAudio() {
    // Requires the context to be an AppCompatActivity, otherwise the cast throws.
    val mgr = ((context as AppCompatActivity).getSystemService(Context.AUDIO_SERVICE) as AudioManager)
    mgr.abandonAudioFocus(audioListener)
  }

  fun setTextOutput(listener: TextOutput) {
    player.addTextOutput(listener)
  }

  fun removeTextOutput(listener: TextOutput) {
    player.removeTextOutput(listener)
  }

  var currentPosition: Long = 0

  private val playerEventListener = object : Player.DefaultEventListener() {
    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
      // Reset first so an empty track list leaves captions unavailable.
      ccIndex = -1
      if (trackGroups.length > 0) {
        ccIndex = ExoUtils.findClosedCaptionsIndex(player, trackSelector)
        if (ccIndex > 0 && ccOn) {
          enableCC()
        }
      } else {
        errored = false
      }
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {
    }

    override fun onPlayerError(error: ExoPlaybackException) {
      if (attached) {
        errored = true
        switchingVideo = false
        try {
          cancelNext()
          // A cancelled Timer cannot schedule again, so a fresh one replaces it; cancelling first
          // keeps at most one pending advance.
          timer = Timer()
          // After an error, move on to the next video once the delay has passed
          timer.schedule(object : TimerTask() {
            override fun run() {
              next()
            }
          }, 4000)
        } catch (e: Exception) {
        }
      }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
      if (playWhenReady) {
        // The controller auto-hides after 5 seconds while playing; 0 keeps it shown while paused.
        controller?.showTimeoutMs = 5000
        if (playbackState == Player.STATE_READY) {
          // Reaching READY ends a switch, letting next() advance again.
          switchingVideo = false
          if (audioOn) {
            val mgr = ((context as AppCompatActivity).getSystemService(Context.AUDIO_SERVICE) as AudioManager)
            mgr.requestAudioFocus(audioListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            player.volume = 1f
          } else {
            player.volume = 0f
          }
        }
      }
      if (!playWhenReady) {
        controller?.showTimeoutMs = 0
      }
    }
  }

  lateinit var timer: Timer

  init {
    val layout = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    layout.gravity = Gravity.CENTER
    textureView.elevation = 0f
    textureView.layoutParams = layout
    player.setVideoTextureView(textureView)
    player.addListener(playerEventListener)
    timer = Timer()
  }

  fun cancelNext() {
    // Drops any pending advance; afterwards the timer is unusable until onPlayerError replaces it.
    timer.cancel()
    timer.purge()

  }

  fun viewHolderDetached() {
    attached = false
    // Detaching also clears the error flag, so a reattached item starts clean.
    errored = false
  }

  fun viewHolderAttached() {
    attached = true
  }

}
