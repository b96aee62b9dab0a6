/*
 * Fetches current weather conditions for a coordinate by looking up the weather channel covering
 * it and asking the weather service for that channel's conditions, with the answer delivered to
 * the listener on the Android main thread. The subscription field holds the one pending request;
 * starting another or calling cancel unsubscribes it.
 */
package com.obdaro.android.mln.app.interactor

import com.obdaro.mlndata.channels.lookups.ChannelGeoLookup
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService
import com.obdaro.mlndata.weather.service.data.v1.CurrentConditionData
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1
import timber.log.Timber

interface ConditionsInteractor {
    interface OnConditions {
        fun onConditions(conditionsData: CurrentConditionData?)
    }

    fun getConditionsForLocation(latitude: Double, longitude: Double, listener: OnConditions)
    fun cancel()

    class Impl(val lookupService: ChannelGeoLookup<WeatherContentChannel>,
               val weatherService: WeatherService) : ConditionsInteractor {

        private var subscription: Subscription? = null

        override fun getConditionsForLocation(latitude: Double, longitude: Double, listener: OnConditions) {
            // Drops any earlier request so its late answer cannot reach a listener.
            subscription?.unsubscribe()
            // Only the first channel is used; toSingle turns an empty or multi-item conditions
            // stream into an error, which reaches the null callback.
            subscription = lookupService.lookupChannelByGeo(latitude, longitude)
                    .first()
                    .flatMap(object : Func1<WeatherContentChannel, Observable<CurrentConditionData>> {
                        override fun call(t: WeatherContentChannel?): Observable<CurrentConditionData> {
                            return weatherService.getCurrentConditions(t!!.id)
                        }
                    })
                    .toSingle()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Action1 { result -> listener.onConditions(result) }, Action1 { error ->
                        Timber.w("Failed to get conditions for %f,%f : %s", latitude, longitude, error)
                        // Failures reach the listener as null.
                        listener.onConditions(null)
                    })

        }

        override fun cancel() {
            subscription?.unsubscribe()
        }
    }
}
