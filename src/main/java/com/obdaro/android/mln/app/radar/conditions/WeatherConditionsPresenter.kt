/*
 * Runs a small state machine for the radar conditions panel. setLocation moves to Idle or
 * LookingUpConditions and cancels or starts a lookup, and the interactor's onConditions callback
 * turns a lookup into ConditionsFound. Every transition goes through changeState, which skips
 * unchanged states and pushes only the affected parts to the view. attach replays the stored state
 * without animation, so the state outlives detach and reattach.
 */
package com.obdaro.android.mln.app.radar.conditions

import com.obdaro.android.mln.app.data.CurrentWeatherState
import com.obdaro.android.mln.app.interactor.ConditionsInteractor
import com.obdaro.mlndata.weather.service.WeatherService
import com.obdaro.mlndata.weather.service.data.v1.CurrentConditionData
import com.google.android.gms.maps.model.LatLng
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import timber.log.Timber

class WeatherConditionsPresenter(
    val interactor: ConditionsInteractor,
    val weatherState: CurrentWeatherState
) : ConditionsInteractor.OnConditions {

    /**
     * Data representing the current conditions
     */
    data class CurrentConditions(
        val name: String,
        val iconUrl: String,
        val temperature: Int
    )

    /**
     * Participants in this presenter should implement this view
     */
    interface View {
        fun setMarker(position: LatLng?, animate: Boolean)
        fun setConditions(conditions: CurrentConditions?, animate: Boolean)
        fun openForecast(channelId: String)
    }

    /**
     * Idle has no marker, LookingUpConditions has a marker but no data, and ConditionsFound keeps
     * both temperatures so the unit is picked only at display time.
     */
    sealed class State {
        object Idle : State()
        data class LookingUpConditions(val location: LatLng) : State()
        data class ConditionsFound(
            val location: LatLng,
            val locationName: String,
            val channelId: String,
            val iconUrl: String,
            val imperialTemp: Int,
            val metricTemp: Int
        ) : State()

        /**
         * Idle yields null, which makes the view clear its marker.
         */
        fun getMarkerLocation(): LatLng? {
            return when (this) {
                is State.LookingUpConditions -> location
                is State.ConditionsFound -> location
                else -> null
            }
        }
    }

    /**
     * May be null while no view is attached, so every view call is made through a safe call.
     */
    private var viewRef: View? by WeakRef()
    private var viewState: State = State.Idle

    fun attach(view: View) {
        viewRef = view

        // Only ConditionsFound carries data; the other states pass null so the newly attached view
        // shows no conditions.
        val conditionsData = (viewState as? State.ConditionsFound)?.let { conditionsFound ->
            toCurrentConditions(conditionsFound)
        }
        // The view is called directly instead of through changeState because the state itself is
        // not changing.
        view.setMarker(viewState.getMarkerLocation(), false)
        view.setConditions(conditionsData, false)
    }

    fun detach() {
        viewRef = null
    }

    fun setLocation(location: LatLng?, fromUser: Boolean) {
        if (location == null) {
            changeState(State.Idle, fromUser)
            interactor.cancel()
        } else {
            // Passing the same location again leaves the view untouched, since equal data class
            // states are ignored by changeState, but a new lookup is still requested.
            changeState(State.LookingUpConditions(location), fromUser)
            interactor.getConditionsForLocation(
                location.latitude,
                location.longitude,
                this
            )
        }
    }

    fun openCurrentConditions() {
        viewState.let { state ->
            if (state is State.ConditionsFound) {
                // Does nothing until conditions have been found.
                viewRef?.openForecast(state.channelId)
            }
        }
    }

    // region: OnConditions

    override fun onConditions(conditionsData: CurrentConditionData?) {
        // A result arriving while Idle is ignored, for example one that arrives after
        // setLocation(null). Null data ends a lookup by returning to Idle. Only
        // LookingUpConditions becomes ConditionsFound; a result arriving in ConditionsFound keeps
        // the current state.
        val newState = when (viewState) {
            State.Idle -> {
                viewState
            }

            else -> {
                if (conditionsData == null) {
                    State.Idle
                } else {
                    when (viewState) {
                        is State.LookingUpConditions -> State.ConditionsFound(
                            location = (viewState as State.LookingUpConditions).location,
                            locationName = conditionsData.location.name,
                            channelId = conditionsData.location.id,
                            iconUrl = conditionsData.conditions.icon.url,
                            imperialTemp = conditionsData.temperature.fahrenheitTemp.toInt(),
                            metricTemp = conditionsData.temperature.celsiusTemp.toInt()
                        )

                        else -> viewState
                    }
                }
            }
        }

        // Results from the interactor are always shown with animation.
        changeState(newState, true)
    }

    // endregion

    private fun changeState(newState: State, animate: Boolean) {
        // Relies on data class and object equality, so a state with identical values counts as
        // unchanged.
        if (newState == viewState) {
            Timber.v("Ignoring change state with same state")
            return
        }

        // Entering LookingUpConditions moves only the marker, so previously bound conditions stay
        // visible until new ones arrive or the state returns to Idle.
        when (newState) {
            State.Idle -> {
                viewRef?.setMarker(null, animate)
                viewRef?.setConditions(null, animate)
            }
            is State.LookingUpConditions -> viewRef?.setMarker(newState.location, animate)
            is State.ConditionsFound -> viewRef?.setConditions(toCurrentConditions(newState), animate)
        }

        // Stored even when no view is attached, so a later attach can replay it.
        viewState = newState
    }

    private fun toCurrentConditions(conditionsFound: State.ConditionsFound): CurrentConditions {
        return CurrentConditions(
            name = conditionsFound.locationName,
            iconUrl = conditionsFound.iconUrl,
            temperature = when (weatherState.temperatureUnit) {
                // Any unit other than METRIC falls back to the imperial temperature.
                WeatherService.Units.METRIC -> conditionsFound.metricTemp
                else -> conditionsFound.imperialTemp
            }
        )
    }
}
