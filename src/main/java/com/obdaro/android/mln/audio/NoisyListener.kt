/*
 * Listens for the audio-becoming-noisy broadcast and asks AudioService.Control to pause playback.
 * The isRegistered flag lets unregister skip unregisterReceiver when register was not called. A
 * failed unregister is logged rather than thrown.
 */
package com.obdaro.android.mln.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager

import timber.log.Timber

class NoisyListener: BroadcastReceiver() {

    var isRegistered = false
        private set(value) { field = value }

    private val intentFilter = IntentFilter().apply {
        addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    }

    fun register(context: Context) {
        // The flag is set before registerReceiver, so if that call throws, a later unregister
        // still tries to unregister and logs the failure.
        isRegistered = true
        context.registerReceiver(this, intentFilter)
    }

    fun unregister(context: Context) {
        if (isRegistered) {
            try {
                context.unregisterReceiver(this)
            } catch (throwable: Throwable) {
                Timber.d("Failed to unregister noisy listener : %s", throwable.message)
            }
        } else {
            Timber.w("Attempting to unregister NoisyListener while unregistered %s", this)
        }
        // The flag is cleared on every path, so a second unregister only logs a warning.
        isRegistered = false
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A missing intent or context is logged and ignored, and only the noisy action triggers a
        // pause.
        if (intent == null) {
            Timber.w("Received a null broadcast intent")
        } else if (context == null) {
            Timber.w("Received a broadcast without an context in it")
        } else if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
            AudioService.Control.pause(context)
        }
    }
}
