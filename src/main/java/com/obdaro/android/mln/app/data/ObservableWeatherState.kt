/*
 * Makes changes to a CurrentWeatherState observable: each method that alters the state forwards to
 * the wrapped state, then pushes that same state object onto a serialized publish subject, while
 * getters only delegate and emit nothing. Subscribers receive the state on the Android main
 * thread, and because the subject replays nothing, they only hear about changes made after they
 * subscribe. wrap reuses an existing wrapper instead of nesting one inside another.
 */
package com.obdaro.android.mln.app.data

import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService
import com.google.common.base.Optional
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject

class ObservableWeatherState(private val state: CurrentWeatherState) :
    CurrentWeatherState {

    /**
     * Serializing the subject lets onNext be called from several threads without breaking the Rx
     * rule that emissions arrive one at a time.
     */
    private val bus = SerializedSubject(PublishSubject.create<CurrentWeatherState>())

    /**
     * A new observable is built on each access.
     */
    val asObservable: Observable<CurrentWeatherState>
        get() = bus.asObservable().observeOn(AndroidSchedulers.mainThread())

    override fun activateResolvedLocationChannel() {
        state.activateResolvedLocationChannel()
        // Emits after the change so subscribers read updated values; the wrapped state is sent,
        // not this wrapper.
        bus.onNext(state)
    }

    override fun getDefaultChannel(): WeatherContentChannel? {
        return state.defaultChannel
    }

    override fun getResolvedLocationChannel(): Optional<WeatherContentChannel> {
        return state.resolvedLocationChannel
    }

    override fun getUserActivatedChannelId(): Optional<String> {
        return state.userActivatedChannelId
    }

    override fun setChannelToActive(channel: WeatherContentChannel?) {
        state.setChannelToActive(channel)
        bus.onNext(state)
    }

    override fun getTemperatureUnit(): WeatherService.Units {
        return state.temperatureUnit
    }

    override fun setTemperatureUnit(temperatureUnit: WeatherService.Units?) {
        state.setTemperatureUnit(temperatureUnit)
        bus.onNext(state)
    }

    override fun setResolvedLocationChannel(resolvedLocationChannel: WeatherContentChannel?) {
        state.setResolvedLocationChannel(resolvedLocationChannel)
        bus.onNext(state)
    }

    companion object {
        @JvmStatic
        fun wrap(state: CurrentWeatherState): ObservableWeatherState {
            // Reusing the wrapper keeps one bus per state; stacking a second wrapper would emit
            // every change on two buses.
            if (state is ObservableWeatherState) {
                return state
            } else {
                return ObservableWeatherState(state)
            }
        }
    }
}
