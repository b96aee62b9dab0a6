/* Stand-in for Google Maps (com.google.android.gms.maps): the served artifact needs the Play-services app, which is not here, so getMapAsync would never answer. The called members only: a map view that answers at once, its camera, markers and tile overlays that ask their TileProvider for tiles; nothing is drawn from map data. */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator projection of the map's camera onto its view.
 */
public final class Projection {
    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    private double worldSize() {
        return 256 * Math.pow(2, map.getCameraPosition().zoom);
    }

    private double[] toWorld(LatLng latLng) {
        final double size = worldSize();
        final double x = (latLng.longitude + 180) / 360 * size;
        final double sin = Math.sin(Math.toRadians(latLng.latitude));
        final double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        return new double[]{x, y};
    }

    private LatLng fromWorld(double x, double y) {
        final double size = worldSize();
        final double lon = x / size * 360 - 180;
        final double n = Math.PI - 2 * Math.PI * y / size;
        final double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lon);
    }

    public Point toScreenLocation(LatLng location) {
        final double[] center = toWorld(map.getCameraPosition().target);
        final double[] point = toWorld(location);
        // Tilt and bearing are ignored here; Google Maps projects with both.
        return new Point((int) Math.round(point[0] - center[0] + map.getWidth() / 2.0), (int) Math.round(point[1] - center[1] + map.getHeight() / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        final double[] center = toWorld(map.getCameraPosition().target);
        return fromWorld(center[0] + point.x - map.getWidth() / 2.0, center[1] + point.y - map.getHeight() / 2.0);
    }

    public VisibleRegion getVisibleRegion() {
        final LatLng nearLeft = fromScreenLocation(new Point(0, map.getHeight()));
        final LatLng nearRight = fromScreenLocation(new Point(map.getWidth(), map.getHeight()));
        final LatLng farLeft = fromScreenLocation(new Point(0, 0));
        final LatLng farRight = fromScreenLocation(new Point(map.getWidth(), 0));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
