package com.obdaro.android.mln.app.radar.settings

/**
 * The base map under the radar.
 */
enum class MapType {
    STANDARD,
    SATELLITE,
    HYBRID
}
