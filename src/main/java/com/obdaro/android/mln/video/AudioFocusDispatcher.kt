/*
 * Routes player play and pause requests through audio focus: other control calls go to ExoPlayer's
 * default dispatcher, while dispatchSetPlayWhenReady wraps the current player in a
 * SimpleFocusPlayer that requests focus before playing. Focus updates from RxAudioManager then
 * start, pause or duck that player. One player is tracked at a time, and switching players drops
 * the old one's focus. clear forgets the player, and release also drops the context, after which
 * any play request is forced to pause.
 */
package com.obdaro.android.mln.video

import android.content.Context
import android.media.AudioManager
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import kotlin.properties.Delegates
import rx.Subscription
import timber.log.Timber

class AudioFocusDispatcher(context: Context) : ControlDispatcher by DefaultControlDispatcher() {
    private var contextRef by WeakRef(context)

    private val id by lazy {
        "AudioFocusDispatcher("
            .plus(hashCode().toString(16))
            .plus(")")
    }

    override fun dispatchSetPlayWhenReady(player: Player, playWhenReady: Boolean): Boolean {
        // A null context here means release ran or the reference was cleared, so playback is
        // refused instead of requesting focus.
        val c = contextRef
        if (c == null) {
            Timber.i("%s called after clear or contextCollected, playWhenReady=%B player=%s", id, playWhenReady, player)
            player.setPlayWhenReady(false) // don't let it actually play
            clear()
        } else {
            // Players are matched by equality; a different player takes over, and the old one's
            // ducking and focus subscription are dropped first.
            if (focusPlayer == null || focusPlayer?.isSamplePlayer(player) == false) {
                Timber.v("%s setting new player %s", id, player)
                focusPlayer?.clearAll()
                focusPlayer = SimpleFocusPlayer(player)
            }

            if (playWhenReady) {
                focusPlayer?.play(c)
            } else {
                focusPlayer?.pause()
            }
        }
        // Reports the call as handled even when playback was refused.
        return true
    }

    fun clear() {
        Timber.d("%s cleared", id)
        focusPlayer?.clearAll()
        focusPlayer = null
    }

    fun release() {
        Timber.d("%s released and will no longer be usable", id)
        clear()
        contextRef = null
    }

    private var focusPlayer: SimpleFocusPlayer? = null

    internal class SimpleFocusPlayer(val player: Player) {
        private var focus: RxAudioManager.AudioFocus? = null
        private var focusSub: Subscription? = null
        /**
         * Setting this to true halves the volume and false restores it to full; repeating the
         * current value does nothing, and players that are not a SimpleExoPlayer keep their
         * volume.
         */
        private var isDucking by Delegates.observable(false) { _, old, value ->
            if (old == value) return@observable

            val p = player as? SimpleExoPlayer
            if (p == null){
                Timber.w("Ducking audio is disabled because AudioFocusDispatcher dispatched a non SimpleExoPlayer (request isDucking=$value)")
                return@observable
            }

            if (value) {
                p.volume = .5f
            } else {
                p.volume = 1f
            }
        }

        fun isSamplePlayer(player: Player) = this.player == player

        fun play(context: Context) {
            // With focus already held, playback starts at once; otherwise it waits for
            // onFocusChanged to deliver GAINED.
            if (focus == RxAudioManager.AudioFocus.GAINED) {
                player.setPlayWhenReady(true)
            } else {
                requestFocus(context)
            }
        }

        fun pause() {
            player.setPlayWhenReady(false)
            clearFocus()
        }

        fun clearAll() {
            isDucking = false
            clearFocus()
        }

        private fun requestFocus(context: Context) {
            // Unsubscribing first keeps at most one focus subscription alive for this player.
            focusSub?.unsubscribe()
            focusSub = RxAudioManager.request(
                context,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            ).subscribe { onFocusChanged(it) }
        }

        private fun clearFocus() {
            // Resetting focus to null makes the next play call request focus again rather than
            // assume it is still held.
            focus = null
            focusSub?.unsubscribe()
            focusSub = null
        }

        private fun onFocusChanged(focus: RxAudioManager.AudioFocus) {
            Timber.d("Audio Focus changed for player %s (%s -> %s)", player, this.focus, focus)
            this.focus = focus
            when (focus) {
                // A transient loss pauses but keeps the subscription, so a later GAINED resumes
                // playback; a permanent loss also drops the subscription.
                RxAudioManager.AudioFocus.LOST_TRANSIENT -> player.setPlayWhenReady(false)
                RxAudioManager.AudioFocus.LOST -> {
                    player.setPlayWhenReady(false)
                    clearFocus()
                }
                RxAudioManager.AudioFocus.GAINED -> {
                    player.setPlayWhenReady(true)
                    isDucking = false
                }
                RxAudioManager.AudioFocus.LOST_CAN_DUCK -> isDucking = true
            }
        }
    }
}
