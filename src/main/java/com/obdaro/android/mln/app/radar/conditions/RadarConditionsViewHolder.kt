/*
 * Adapts the presenter's view callbacks to an Android conditions view and a map marker manager.
 * Marker updates go to the marker manager, conditions are bound into the view (inside a delayed
 * transition when animated), and forecast requests start an activity from the view's context.
 * Visibility is controlled separately through isShowing.
 */
package com.obdaro.android.mln.app.radar.conditions

import android.support.transition.TransitionManager
import com.obdaro.android.mln.app.activity.WeatherFragmentActivity
import com.google.android.gms.maps.model.LatLng
import kotlin.properties.Delegates

class RadarConditionsViewHolder(
    val conditionsView: RadarConditionsView,
    val googleMarkerManager: GoogleMapMarkerManager
) : WeatherConditionsPresenter.View {

    /**
     * Indicates whether the conditions view should show
     *
     * Setting [isShowing] will only change anything visible if needed
     */
    var isShowing: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            conditionsView.visibility = if (newValue) android.view.View.VISIBLE else android.view.View.GONE
        }
    }

    /**
     * Has no backing field: reads and writes go straight to the view's own listener, so the view
     * is the only owner of it.
     */
    var listener: RadarConditionsView.ConditionsListener?
        get() = conditionsView.listener
        set(value) {
            conditionsView.listener = value
        }

    fun onDestroy() {
        // Clearing the listener drops the view's reference to whatever listener was set.
        listener = null
    }

    // presenter.view functions

    override fun setMarker(position: LatLng?, animate: Boolean) {
        // A null position means there is no location, so the marker is removed rather than moved.
        if (position != null) {
            googleMarkerManager.setMarker(position, animate)
        } else {
            googleMarkerManager.clearMarker(animate)
        }
    }

    override fun setConditions(conditions: WeatherConditionsPresenter.CurrentConditions?, animate: Boolean) {
        if (animate) {
            // The transition must begin before binding so that the layout changes made by
            // bindConditions are the ones animated; when animate is false the view changes at
            // once.
            TransitionManager.beginDelayedTransition(conditionsView)
        }

        conditionsView.bindConditions(conditions)
    }

    override fun openForecast(channelId: String) {
        conditionsView.context.startActivity(
            WeatherFragmentActivity.newIntent(
                conditionsView.context,
                WeatherFragmentActivity.Feature.FORECAST,
                channelId
            )
        )
    }
}
