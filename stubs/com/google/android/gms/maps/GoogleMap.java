/* Stand-in for Google Maps (com.google.android.gms.maps): the served artifact needs the Play-services app, which is not here, so getMapAsync would never answer. The called members only: a map view that answers at once, its camera, markers and tile overlays that ask their TileProvider for tiles; nothing is drawn from map data. */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a MapView: camera, type, padding, markers and overlays, kept as state.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<TileOverlay> overlays = new ArrayList<>();
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnMapLongClickListener longClickListener;
    private OnCameraMoveListener cameraMoveListener;
    private final int[] padding = new int[4];

    GoogleMap(View view) {
        this.view = view;
    }

    int getWidth() {
        return Math.max(1, view.getWidth() - padding[0] - padding[2]);
    }

    int getHeight() {
        return Math.max(1, view.getHeight() - padding[1] - padding[3]);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.change.apply(cameraPosition);
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }

    /**
     * Moves at once through moveCamera with a single onCameraMove call, where the real map
     * animates over time and reports each step.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public int getMapType() {
        return mapType;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    /**
     * Only stores the flag, with no check for location permission, unlike the real map, which
     * throws SecurityException without it.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * The listener is kept but nothing here ever calls it, while the real map calls it on a long
     * press.
     */
    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    /**
     * The overlay asks its provider at once for the tile under the camera's target.
     */
    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        // Zoom is truncated to a whole level and x and y are clamped into 0 to tiles-1; the real
        // map asks for every visible tile, not one.
        final int zoom = (int) cameraPosition.zoom;
        final int tiles = 1 << zoom;
        final LatLng target = cameraPosition.target;
        final int x = (int) Math.floor((target.longitude + 180) / 360 * tiles);
        final double sin = Math.sin(Math.toRadians(target.latitude));
        final int y = (int) Math.floor((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * tiles);
        final TileOverlay overlay = new TileOverlay(options, overlays, new int[]{Math.max(0, Math.min(tiles - 1, x)), Math.max(0, Math.min(tiles - 1, y)), zoom});
        overlays.add(overlay);
        return overlay;
    }

    public List<TileOverlay> getTileOverlays() {
        return overlays;
    }

    public void clear() {
        markers.clear();
        overlays.clear();
    }
}
