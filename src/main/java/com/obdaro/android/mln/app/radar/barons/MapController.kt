package com.obdaro.android.mln.app.radar.barons

import com.google.android.gms.maps.model.CameraPosition
import com.obdaro.android.mln.app.radar.settings.MapType

/** the state of a Baron weather map that the radar screen controls */
interface MapController {
    var camera: CameraPosition
    var isAnimating: Boolean
    var isLegendShowing: Boolean
    var mapType: MapType
    var opacity: Float
    var primaryLayer: BaronsLayer
    var secondaryLayers: Set<BaronsLayer>
}
