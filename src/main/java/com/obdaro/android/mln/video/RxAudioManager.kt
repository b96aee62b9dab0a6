/*
 * Turns an audio focus request into an Rx Observable. Each subscription registers a focus
 * listener, requests focus and emits the raw focus-change codes. Unsubscribing abandons focus.
 * request() maps those codes to AudioFocus, keeps only the latest value under backpressure and
 * delivers it on the main thread.
 */
package com.obdaro.android.mln.video

import android.content.Context
import android.media.AudioManager
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.add
import rx.observers.SafeSubscriber
import timber.log.Timber

class RxAudioManager(
        manager: AudioManager,
        val stream: Int,
        val request: Int
) : Observable.OnSubscribe<Int> {

    enum class AudioFocus {
        GAINED,
        LOST,
        LOST_TRANSIENT,
        LOST_CAN_DUCK
    }

    companion object {
        @JvmStatic
        fun request(
                context: Context,
                streamType: Int,
                durationHint: Int
        ): Observable<AudioFocus> {
            return RxAudioManager(context.getSystemService(Context.AUDIO_SERVICE) as AudioManager, streamType, durationHint)
                    .let { Observable.create(it) }
                    .map {
                        when (it) {
                            AudioManager.AUDIOFOCUS_GAIN -> AudioFocus.GAINED
                            AudioManager.AUDIOFOCUS_LOSS -> AudioFocus.LOST
                            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> AudioFocus.LOST_TRANSIENT
                            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> AudioFocus.LOST_CAN_DUCK
                            else -> throw IllegalStateException("Unknown focus type $it")
                        }
                    }
                    .onBackpressureLatest()
                    .observeOn(AndroidSchedulers.mainThread())

        }
    }

    /**
     * Held through WeakRef, so this can be null at subscribe time. In that case the subscription
     * completes without emitting anything.
     */
    private val managerRef: AudioManager? by WeakRef(manager)

    override fun call(subscriber: Subscriber<in Int>) {
        val s = SafeSubscriber(subscriber)

        val manager = managerRef
        if (manager == null) {
            // avoid creating a listener if the manager is null
            // but we do need to complete this subscription or it hangs around forever
            s.onCompleted()
            return
        }

        val listener = AudioManager.OnAudioFocusChangeListener { focusChange -> s.onNext(focusChange) }

        // This is registered before the request, so unsubscribing abandons focus even when it was
        // granted at once.
        s.add {
            manager.abandonAudioFocus(listener)
        }

        // A granted request is reported as a GAIN emission here rather than through the listener.
        if (manager.requestAudioFocus(listener, stream, request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // No value is emitted if the subscriber unsubscribed during the request.
            if (!s.isUnsubscribed) {
                Timber.i("Immediately marking focus as granted")
                s.onNext(AudioManager.AUDIOFOCUS_GAIN)
            }
        }
    }
}
