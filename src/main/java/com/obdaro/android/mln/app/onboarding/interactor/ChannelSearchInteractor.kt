/*
 * Searches for weather channels near a location and reports them to a Receiver. Impl runs the
 * search through WeatherModule, collects every emitted channel into one list on the main thread,
 * and delivers it through KeyedSingleSubscriber. That subscriber pairs the result with the
 * receiver passed to searchByGeo, so onSuccess and onError know whom to notify. Failures are
 * reported as an empty list, so receivers only ever get onChannelsFound.
 */
package com.obdaro.android.mln.app.onboarding.interactor

import android.content.Context
import android.location.Location

import com.obdaro.android.mln.app.injection.WeatherModule
import com.obdaro.android.tools.rx.KeyedSingleSubscriber
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

interface ChannelSearchInteractor {
    interface Receiver {
        fun onChannelsFound(channels: List<WeatherContentChannel>)
    }

    class Impl(context: Context,
               private val weatherModule: WeatherModule
    ) : ChannelSearchInteractor,
            KeyedSingleSubscriber.Receiver<ChannelSearchInteractor.Receiver, List<WeatherContentChannel>> {
        private var context: Context by CheckedWeakRef(context)
        private var subscription : Subscription? = null

        override fun searchByGeo(location: Location, receiver: ChannelSearchInteractor.Receiver) {
            // toList gathers all channels emitted before completion into a single list, so the
            // receiver is called once with the full result.
            subscription = weatherModule.searchByGeo(location, context)
                    .observeOn(AndroidSchedulers.mainThread())
                    .toList()
                    .toSingle()
                    .subscribe(KeyedSingleSubscriber.create(this, receiver))
        }

        /**
         * Unsubscribes only the subscription stored by the latest search.
         */
        override fun cancel() { subscription?.unsubscribe() }

        override fun onSuccess(key: ChannelSearchInteractor.Receiver?, value: List<WeatherContentChannel>?) {
            // A null value is delivered as an empty list.
            key?.onChannelsFound(value ?: emptyList())
        }

        override fun onError(key: ChannelSearchInteractor.Receiver?, throwable: Throwable?) {
            Timber.w(throwable, "Failed to resolve nearby channels")
            key?.onChannelsFound(emptyList())
        }
    }

    fun searchByGeo(location: Location, receiver: ChannelSearchInteractor.Receiver)
    fun cancel()
}
