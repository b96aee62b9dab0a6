/*
 * Adapts a WeatherMapExt to the MapController interface by turning property assignments into calls
 * on the wrapped map. Observable delegates react to each assignment: the animation flag switches
 * auto-refresh and starts or stops animation, and layer properties diff old against new values to
 * add or remove layers. Legend, map type and camera are read from the map itself, while opacity is
 * cached here and pushed on each set.
 */
package com.obdaro.android.mln.app.radar.barons

import com.bradanor.velocityweather.Map.WeatherMap
import com.bradanor.velocityweather.Map.WeatherMapExt
import com.obdaro.android.mln.app.radar.settings.MapType
import com.google.android.gms.maps.model.CameraPosition
import kotlin.properties.Delegates
import timber.log.Timber

class WeatherMapExtController(
    val mapExt: WeatherMapExt,
    val animationLoadingProgressListener: WeatherMap.AnimationLoadingProgressListener
) : MapController {

    /**
     * Refresh period restored when animation stops; while animating it is forced to 0.
     */
    internal val savedRefreshPeriod = 5

    /**
     * The observer fires on every assignment, even with an unchanged value, so setting true twice
     * calls startAnimation twice.
     */
    override var isAnimating: Boolean by Delegates.observable(false) { prop, old, new ->
        Timber.d("Settings isAnimating to %B", new)
        if (new) {
            mapExt.refreshPeriod = 0
            mapExt.startAnimation(animationLoadingProgressListener)
        } else {
            mapExt.refreshPeriod = savedRefreshPeriod
            mapExt.stopAnimation()
        }
    }

    override var primaryLayer: BaronsLayer by Delegates.observable(BaronsLayer.NoLayer) { prop, old, new ->
        if (old != new) {
            Timber.d("Changing primary layer from %s (%s) -> %s (%s)", old.label, old.code, new.label, new.code)
            old.removeLayer(mapExt)
            new.addLayer(mapExt)
        }
    }

    override var secondaryLayers: Set<BaronsLayer> by Delegates.observable(setOf()) { prop, old, new ->
        if (old != new) {
            // Set differences leave shared layers untouched: old {A, B} and new {B, C} removes
            // only A, then adds only C.
            for (layer in old - new) {
                Timber.d("removing secondary layer %s (%s)", layer.label, layer.code)
                layer.removeLayer(mapExt)
            }
            for (layer in new - old) {
                Timber.d("adding secondary layer %s (%s)", layer.label, layer.code)
                layer.addLayer(mapExt)
            }
        }
    }

    /**
     * Never read back from the map, and this default of 0.7 reaches the map only after the first
     * set.
     */
    private var _opacity: Float = 0.7f

    override var isLegendShowing: Boolean
        get() = mapExt.isLegendViewVisible()
        set(value) {
            Timber.d("Setting legend showing to %B", value)
            if (value) {
                mapExt.showLegendView()
            } else {
                mapExt.hideLegendView()
            }
        }

    // WeatherMapExt map type codes: 1 = standard, 2 = satellite, 4 = hybrid
    override var mapType: MapType
        get() = when (mapExt.mapType) {
            // Any code outside 1, 2 and 4 throws rather than falling back to a default.
            4 -> MapType.HYBRID
            1 -> MapType.STANDARD
            2 -> MapType.SATELLITE
            else -> throw IllegalStateException("Unknown map type ${mapExt.mapType}")
        }
        set(value: MapType) {
            Timber.d("Setting maptype to %s", value)
            mapExt.mapType = when (value) {
                MapType.STANDARD -> 1
                MapType.HYBRID -> 4
                MapType.SATELLITE -> 2
            }
        }

    override var camera: CameraPosition
        get() = mapExt.cameraPosition
        set(value) {
            Timber.d("moving camera to %s @ zoom %.2f", value.target, value.zoom)
            // Only target and zoom are applied; the position's bearing and tilt are dropped.
            mapExt.moveCamera(value.target, value.zoom)
        }

    override var opacity: Float
        get() = _opacity
        set(value) {
            Timber.d("setting opacity to %s", value)
            _opacity = value
            mapExt.layersOpacity = value
        }
}
