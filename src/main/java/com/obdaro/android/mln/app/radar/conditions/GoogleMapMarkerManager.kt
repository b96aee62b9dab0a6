/*
 * Shows a single pin on a Google map and swaps or clears it, with optional animation. The
 * constructor requests the map asynchronously, and until onMapReady runs, setMarker only stores
 * the options in pendingMarker. onMapReady then adds that pending marker. After that, setMarker
 * and clearMarker act on the map directly. Animated changes fade the old marker out and drop the
 * new one in from above.
 */
package com.obdaro.android.mln.app.radar.conditions

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.animation.BounceInterpolator
import com.obdaro.android.mln.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.ixrotor.android.mln.kotlin.extensions.onStop
import timber.log.Timber

class GoogleMapMarkerManager(mapView: MapView) : OnMapReadyCallback {
    /**
     * Set only in onMapReady. It must not be read while isReady is false, or lateinit throws.
     */
    private lateinit var googleMap: GoogleMap
    private var isReady = false
    private var marker: Marker? = null
    private var pendingMarker: MarkerOptions? = null
    /**
     * Height in pixels above the target point from which dropPin starts a new marker.
     */
    private val dropHeightPx = mapView.context.resources.getDimension(R.dimen.google_map_marker_drop_height).toInt()

    init {
        mapView.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        if (googleMap == null) {
            throw IllegalStateException("onMapReady called with a null google map object")
        }

        this.googleMap = googleMap
        isReady = true

        val uiSettings = googleMap.uiSettings
        uiSettings.isMapToolbarEnabled = false

        // Drops any marker already held before adding the pending one, so a repeated ready
        // callback leaves one pin at most.
        marker?.remove()
        marker = pendingMarker?.let { googleMap.addMarker(it) }
    }

    fun setMarker(position: LatLng, animate: Boolean) {
        val newMarker = MarkerOptions()
            .position(position)
            .draggable(false)
            .flat(false)
            .zIndex(Float.MAX_VALUE)
        // Before the map is ready only the latest options are kept, so calling this several times
        // early adds just the last position once.
        if (!isReady) {
            pendingMarker = newMarker
            marker = null
            return
        }

        pendingMarker = null
        marker = if (animate) {
            marker?.fadeRemove()
            dropPin(googleMap, newMarker)
        } else {
            marker?.remove()
            googleMap.addMarker(newMarker)
        }
    }

    fun clearMarker(animate: Boolean) {
        if (isReady) {
            if (animate) {
                marker?.fadeRemove()
            } else {
                marker?.remove()
            }
        }
        pendingMarker = null
        marker = null
    }

    private fun Marker.fadeRemove() {
        var removed = false
        // Fades the marker's alpha from 1 to 0 over 100 ms and removes it when the animator stops.
        // The removed flag keeps remove() to a single call even if the stop callback fires again.
        ObjectAnimator.ofFloat(this, "alpha", 1f, 0f)
            .setDuration(100)
            .onStop {
                if (!removed) {
                    remove()
                }
                removed = true
            }
            .start()
    }

    // Adds the marker above its target position and animates it falling into place.
    private fun dropPin(map: GoogleMap, options: MarkerOptions): Marker {
        // The start point is the target's screen pixel moved dropHeightPx up (negative y) and
        // mapped back to a LatLng. For example, with a drop height of 100 the pin starts 100 px
        // above its target.
        val endPosition = options.position
        val startPosition = map.projection.toScreenLocation(endPosition)
            .apply { offset(0, -dropHeightPx) }
            .let { map.projection.fromScreenLocation(it) }
        val latitudeDelta: Double = endPosition.latitude - startPosition.latitude
        Timber.i("drop pin at $endPosition, start at $startPosition for dropHeight of $dropHeightPx")
        // Mutates the caller's options, so the marker is first placed at the raised start
        // position.
        options.position(startPosition)
        val marker = map.addMarker(options)

        val mover = ValueAnimator()
            .apply {
                duration = 330
                interpolator = BounceInterpolator()
                setFloatValues(0f, 1f)
                addUpdateListener {
                    // Only the latitude is interpolated, with the longitude pinned to the end
                    // value. The bounce interpolator makes the pin overshoot and settle back on
                    // endPosition when the fraction reaches 1.
                    marker.position = LatLng(
                        startPosition.latitude + (
                                latitudeDelta * it.animatedFraction
                                ),
                        endPosition.longitude
                    )
                }
            }

        // The 100 ms fade-in runs alongside the 330 ms fall, so the pin is fully visible early in
        // the drop.
        val fader = ObjectAnimator.ofFloat(marker, "alpha", 0f, 1f)
            .apply { duration = 100 }

        AnimatorSet().apply {
            playTogether(mover, fader)
            start()
        }
        return marker
    }
}
