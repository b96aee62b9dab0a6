/*
 * Fetches a single location from ObservableLocationService, using the time and unit given to Impl,
 * and delivers it on the main thread to a Receiver through KeyedSingleSubscriber. Impl holds at
 * most one subscription: each getLocation call unsubscribes the previous request first. Any error
 * is turned into onLocation(null), so receivers handle a failure the same way as having no
 * location.
 */
package com.obdaro.android.mln.app.onboarding.interactor

import android.annotation.SuppressLint
import android.location.Location

import com.obdaro.android.mln.application.location.ObservableLocationService
import com.obdaro.android.tools.rx.KeyedSingleSubscriber

import java.util.concurrent.TimeUnit

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

interface LocationInteractor {
    interface Receiver {
        fun onLocation(location: Location?)
    }

    class Impl(private val service: ObservableLocationService,
               private val time: Int,
               private val unit: TimeUnit
    ) : LocationInteractor, KeyedSingleSubscriber.Receiver<LocationInteractor.Receiver, Location?> {
        private var subscription : Subscription? = null

        override fun cancel() { subscription?.unsubscribe() }

        /**
         * The lint permission check is suppressed, so callers must already hold location
         * permission. The presenter checks for GRANTED before calling this.
         */
        @SuppressLint("MissingPermission")
        override fun getLocation(receiver: LocationInteractor.Receiver) {
            // Drops any earlier request so that only the newest receiver gets a result.
            subscription?.unsubscribe()
            subscription =
                service.getLocation(time, unit)
                    .observeOn(AndroidSchedulers.mainThread())
                    .toSingle()
                    .subscribe(KeyedSingleSubscriber.create(this, receiver))
        }

        override fun onSuccess(key: LocationInteractor.Receiver?, value: Location?) { key?.onLocation(value) }

        override fun onError(key: LocationInteractor.Receiver?, throwable: Throwable?) {
            Timber.w(throwable, "Failed to resolve location")
            // Errors, including a stream that does not emit exactly one item for toSingle, arrive
            // here as a null location.
            key?.onLocation(null)
        }
    }

    fun getLocation(receiver: LocationInteractor.Receiver)
    fun cancel()
}
