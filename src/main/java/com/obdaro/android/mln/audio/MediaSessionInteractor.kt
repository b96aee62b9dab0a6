/*
 * Wraps a media session controller so callers can send transport commands and get metadata,
 * playback-state and position updates through a small listener interface. Calling connect stores
 * the listener, pushes the current metadata and state to it at once, records those values as a
 * baseline, and then registers for controller callbacks. Calling disconnect drops the listener and
 * unregisters. Playback callbacks are checked against the last seen values, so the listener hears
 * about state and actions, or about position, only when they differ. NoOp gives an implementation
 * where every call does nothing.
 */
package com.obdaro.android.mln.audio

import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import com.obdaro.android.mln.audio.data.AudioMetadata
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

interface MediaSessionInteractor {

    interface Listener {

        fun onSessionDied()
        fun onMetaDataChanged(metadata: AudioMetadata?)
        /**
         * State and actions arrive together and are reported when either of them changes.
         */
        fun onStateChanged(state: Int, actions: Long)
        fun onPositionChanged(position: Long)

    }

    fun skipToPrevious()
    fun skipToNext()
    fun seekTo(position: Long)
    fun pause()
    fun play()
    fun stop()

    fun connect(listener: Listener)
    fun disconnect()


    /**
     * Ignores every command, and connect never calls the listener back.
     */
    class NoOp : MediaSessionInteractor {
        override fun skipToNext() {}
        override fun skipToPrevious() {}
        override fun seekTo(position: Long) {}
        override fun pause() {}
        override fun play() {}
        override fun stop() {}
        override fun connect(listener: Listener) {}
        override fun disconnect() {}
    }


    @Suppress("unused")
    class Impl(context: Context, token: MediaSessionCompat.Token): MediaControllerCompat.Callback(), MediaSessionInteractor {
        private val controller = MediaControllerCompat(context, token)
        private var listener by WeakRef<Listener>(null)

        /**
         * These hold the baseline used to detect changes: 0 means no state or actions, and -1
         * means no known position.
         */
        private var lastState    : Int  = 0
        private var lastAction   : Long = 0
        private var lastPosition : Long = -1

        override fun connect(listener: Listener) {
            this.listener = listener
            listener.onMetaDataChanged(AudioMetadata.from(controller.metadata))
            val state = controller.playbackState
            state?.let {
                listener.onStateChanged(it.state, it.actions)
                listener.onPositionChanged(it.position)
            }
            // The baseline is set even when there is no playback state, so a later null state maps
            // to 0, 0 and -1 and fires nothing.
            lastState    = state?.state ?: 0
            lastAction   = state?.actions ?: 0L
            lastPosition = state?.position ?: -1L
            // Registration happens after the baseline is recorded, so the first callback compares
            // against the values just sent.
            controller.registerCallback(this)
        }

        override fun disconnect() {
            // Callbacks reach the listener through a null-safe call, so once it is cleared any
            // late callback is dropped.
            this.listener = null
            controller.unregisterCallback(this)
        }


        override fun skipToPrevious() = controller.transportControls.skipToPrevious()
        override fun skipToNext()     = controller.transportControls.skipToNext()
        override fun seekTo(position: Long) = controller.transportControls.seekTo(position)
        override fun pause()    = controller.transportControls.pause()
        override fun play()     = controller.transportControls.play()
        override fun stop()     = controller.transportControls.stop()


        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            super.onMetadataChanged(metadata)
            listener?.onMetaDataChanged(AudioMetadata.from(metadata))
        }


        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            super.onPlaybackStateChanged(state)
            val stateValue  = state?.state ?: 0
            val actionValue = state?.actions ?: 0L
            val current     = state?.position ?: -1L
            // For example, with a baseline of state 2, actions 6 and position 3000, an update of
            // 2, 6 and 4000 fires only onPositionChanged.
            if (lastState != stateValue || lastAction != actionValue) {
                listener?.onStateChanged(stateValue, actionValue)
            }
            if (lastPosition != current) {
                listener?.onPositionChanged(current)
            }
            // The baseline is updated on every callback, even with no listener, so the next
            // comparison is against this one.
            lastState     = stateValue
            lastAction    = actionValue
            lastPosition  = current
        }


        override fun onSessionDestroyed() {
            super.onSessionDestroyed()
            listener?.onSessionDied()
        }
    }

}
