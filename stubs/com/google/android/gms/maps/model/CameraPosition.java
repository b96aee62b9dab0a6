/* Stand-in for Google Maps (com.google.android.gms.maps): the served artifact needs the Play-services app, which is not here, so getMapAsync would never answer. The called members only: a map view that answers at once, its camera, markers and tile overlays that ask their TileProvider for tiles; nothing is drawn from map data. */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        // Nothing is checked here; Google Maps rejects a null target or an out-of-range tilt.
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom, 0, 0);
    }
}
