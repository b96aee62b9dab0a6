/* Stand-in for Google Maps (com.google.android.gms.maps): the served artifact needs the Play-services app, which is not here, so getMapAsync would never answer. The called members only: a map view that answers at once, its camera, markers and tile overlays that ask their TileProvider for tiles; nothing is drawn from map data. */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A plain view in place of the map; getMapAsync answers on the main looper with its GoogleMap.
 */
public class MapView extends FrameLayout {
    private final GoogleMap map;

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xAA, 0xD3, 0xDF));
        map = new GoogleMap(this);
    }

    public MapView(Context context, GoogleMapOptions options) {
        // The options are ignored here, unlike Google Maps, which applies them.
        this(context, (AttributeSet) null);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
