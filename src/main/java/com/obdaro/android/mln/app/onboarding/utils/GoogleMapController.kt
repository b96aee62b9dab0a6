/*
 * Wraps a GoogleMap in properties that read or move the camera and keep at most one marker on the
 * map.
 */
package com.obdaro.android.mln.app.onboarding.utils

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMapController {
    /**
     * Must be assigned before any property below is used, or lateinit access throws.
     */
    lateinit var map: GoogleMap
    private var marker: Marker? = null

    var camera: LatLng
        get() = map.cameraPosition.target
        set(location) {
            map.moveCamera(CameraUpdateFactory.newLatLng(location))
        }

    var markerPosition: LatLng?
        get() = marker?.position
        set(position) {
            // Setting a position replaces the current marker, and setting null removes it, leaving
            // none.
            marker?.remove()
            marker = position?.let { map.addMarker(MarkerOptions().position(it)) }
        }

    var zoom: Float
        get() = map.cameraPosition.zoom
        set(zoom) {
            map.moveCamera(CameraUpdateFactory.zoomTo(zoom))
        }
}
