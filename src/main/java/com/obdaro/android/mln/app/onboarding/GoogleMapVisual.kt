/*
 * Adapts a lite-mode Google map, shown inside a CircleMapView, to the onboarding MapVisual
 * interface. Camera, marker and zoom are delegated through mapGate.wrap, each with a start value
 * and a GoogleMapController setter. The gate is opened only in onMapReady, after the controller
 * has been handed the map.
 */
package com.obdaro.android.mln.app.onboarding

import android.content.Context
import android.os.Bundle
import android.view.View
import com.obdaro.android.mln.app.onboarding.utils.GoogleMapController
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.ixrotor.android.mln.kotlin.extensions.PropertyGate

internal class GoogleMapVisual(context: Context, savedInstanceState: Bundle?) :
    OnboardingWeatherLocationFragment.MapVisual, OnMapReadyCallback {
  private val mapGate = PropertyGate()
  private val mapView: CircleMapView
  private val controller = GoogleMapController()

  private var camera: LatLng by mapGate.wrap(LatLng(0.0, 0.0), controller::camera)
  private var marker: LatLng? by mapGate.wrap(null, controller::markerPosition)
  private var zoom: Float by mapGate.wrap(0f, controller::zoom)

  init {
    mapView = CircleMapView(context, GoogleMapOptions().also {
      it.liteMode(true)
      it.mapToolbarEnabled(false)
    })
    mapView.onCreate(savedInstanceState)
    mapView.getMapAsync(this)
    // Runs right after getMapAsync, before the map can be ready, so the value goes through the
    // gated delegate and not to a map.
    zoom = 13f
    mapView.setClickable(false)
    mapView.setFocusable(false)
  }

  fun onDestroy() {
    mapView.onDestroy()
  }

  override fun onMapReady(map: GoogleMap) {
    map.uiSettings.apply {
      isMapToolbarEnabled = false
    }
    // The controller gets the map before the gate opens.
    controller.map = map
    mapGate.open()
  }

  override fun getView(): View = mapView

  /**
   * Puts the camera and the marker on the same point.
   */
  override fun setLocation(latitude: Double, longitude: Double) {
    val pos = LatLng(latitude, longitude)
    camera = pos
    marker = pos
  }
}
