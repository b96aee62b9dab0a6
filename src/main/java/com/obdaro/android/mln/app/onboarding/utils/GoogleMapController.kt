package com.obdaro.android.mln.app.onboarding.utils

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMapController {
    /**
     * Must be assigned before any getter or setter runs, or lateinit access throws.
     */
    lateinit var map: GoogleMap
    private var marker: Marker? = null

    fun getCamera(): LatLng = map.cameraPosition.target
    fun setCamera(location: LatLng) {
        map.moveCamera(CameraUpdateFactory.newLatLng(location))
    }

    fun getMarkerPosition(): LatLng? = marker?.position
    /**
     * At most one marker exists: the old one is always removed first, and passing null leaves no
     * marker.
     */
    fun setMarkerPosition(position: LatLng?) {
        marker?.remove()
        marker = position?.let { map.addMarker(MarkerOptions().position(it)) }
    }

    fun getZoom(): Float = map.cameraPosition.zoom
    fun setZoom(zoom: Float) {
        map.moveCamera(CameraUpdateFactory.zoomTo(zoom))
    }
}
