/*
 * Presents the temperature unit selector row. It pushes the current unit from the shared
 * observable weather state to the attached view, writes a chosen unit back into that state, and
 * forwards add-location taps to a LocationAdder. The view and the adder are held through WeakRef
 * delegates. attachView starts updates to the view, and detach drops both the view and the state
 * subscription.
 */
package com.obdaro.android.mln.app.ui.weather.stream.items

import com.obdaro.android.mln.app.data.CurrentWeatherState
import com.obdaro.android.mln.app.data.ObservableWeatherState
import com.obdaro.mlndata.weather.service.WeatherService.Units
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import rx.Subscription

class WeatherUnitPresenter(
        private val state: ObservableWeatherState,
        adder: LocationAdder?
) : ListPresenter<WeatherUnitPresenter.View> {

    private var viewRef : View? by WeakRef()
    private val adderRef: LocationAdder? by WeakRef(adder)
    private var stateSub: Subscription? = null

    fun setUnits(unit: Units) {
        // The view is not updated directly here; it follows the state through the subscription
        // made in attachView.
        state.temperatureUnit = unit
    }

    fun addLocation() {
        adderRef?.addLocation()
    }

    override fun attachView(view: WeatherUnitPresenter.View) {
        viewRef = view
        // Syncing once right away shows the current unit before any emission arrives.
        syncState(state)

        // Dropping an earlier subscription keeps a repeated attach from leaving two listeners on
        // the view.
        stateSub?.unsubscribe()
        // Only the newest state is kept when the consumer lags, and an error triggers a
        // resubscribe so unit updates keep coming.
        stateSub = state.asObservable
                .onBackpressureLatest()
                .retry()
                .subscribe(::syncState)
    }

    override fun detach() {
        viewRef = null
        stateSub?.unsubscribe()
        stateSub = null
    }

    override fun getViewType() : Class<WeatherUnitPresenter.View> {
        return View::class.java
    }

    private fun syncState(state: CurrentWeatherState) {
        viewRef?.setUnits(state.temperatureUnit)
    }

    interface View {
        fun setUnits(unit: Units)
    }

    interface LocationAdder {
        fun addLocation()
    }

    class Factory(
            private val state: ObservableWeatherState,
            adder: LocationAdder
    ) : StreamAdapter.PresenterFactory<WeatherUnitStreamData, WeatherUnitPresenter.View, WeatherUnitPresenter> {

        private val adderRef: LocationAdder? by WeakRef(adder)

        override fun canCreate(data: WeatherUnitStreamData) = true

        /**
         * Each item gets a new presenter sharing the same state, and the adder handed on is null
         * once the weak reference is cleared.
         */
        override fun createPresenter(data: WeatherUnitStreamData): WeatherUnitPresenter {
            return WeatherUnitPresenter(state, adderRef)
        }

    }
}
