package com.obdaro.android.mln.app.radar.barons

import android.widget.ProgressBar
import com.bradanor.velocityweather.Map.WeatherMap
import com.bradanor.velocityweather.Map.WeatherMapExt
import com.bradanor.velocityweather.Map.WeatherMapView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.obdaro.android.mln.app.radar.settings.MapType

/**
 * Drives a Baron weather map for the radar screen: its layers, animation (with the loading
 * progress shown on the bar), opacity, map type, viewport and long presses.
 */
class BaronsMapManager(mapView: WeatherMapView, private val progressBar: ProgressBar) {
    val mapExt = WeatherMapExt(mapView)
    private var onAnimationChanged: ((Boolean) -> Unit)? = null
    private val controller = WeatherMapExtController(mapExt, WeatherMap.AnimationLoadingProgressListener { loaded, total ->
        progressBar.max = total
        progressBar.progress = loaded
    })

    fun setViewport(center: LatLng, zoom: Float) {
        controller.camera = CameraPosition.fromLatLngZoom(center, zoom)
    }

    fun setPrimaryLayer(layer: BaronsLayer) {
        controller.primaryLayer = layer
    }

    fun setSecondaryLayers(layers: Set<BaronsLayer>) {
        controller.secondaryLayers = layers
    }

    fun setAnimating(animating: Boolean) {
        if (controller.isAnimating != animating) {
            controller.isAnimating = animating
            onAnimationChanged?.invoke(animating)
        }
    }

    fun setOpacity(opacity: Float) {
        controller.opacity = opacity
    }

    fun setMapType(mapType: MapType) {
        controller.mapType = mapType
    }

    fun setOnLongClickListener(listener: WeatherMap.OnWeatherMapLongClickListener?) {
        mapExt.setOnWeatherMapLongClickListener(listener)
    }

    fun setOnAnimationChangedListener(listener: ((Boolean) -> Unit)?) {
        onAnimationChanged = listener
    }
}
