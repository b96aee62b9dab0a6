/* Stand-in for Google Maps (com.google.android.gms.maps): the served artifact needs the Play-services app, which is not here, so getMapAsync would never answer. The called members only: a map view that answers at once, its camera, markers and tile overlays that ask their TileProvider for tiles; nothing is drawn from map data. */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
    }

    /**
     * Bounds that cross 180° never match here; Google Maps handles them.
     */
    public boolean contains(LatLng point) {
        return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
                && point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
    }
}
