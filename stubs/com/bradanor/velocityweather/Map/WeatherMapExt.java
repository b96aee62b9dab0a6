/* Stand-in for the Baron weather SDK's map controller: keeps the map's products, layers, map type,
   opacity, legend and animation state, and moves the map view's (stand-in) Google map. Nothing is
   fetched from Baron's servers. */
package com.bradanor.velocityweather.Map;

import com.bradanor.velocityweather.Map.TileProductLayer.TileProductLayer;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class WeatherMapExt {
    public enum Product {
        RADAR("radar"), SATELLITE("satellite"), LIGHTNING("lightning");

        private final String code;

        Product(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private final Map<Product, Float> products = new EnumMap<>(Product.class);
    private final List<Layer> layers = new ArrayList<>();
    private GoogleMap googleMap;
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 1);
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private int refreshPeriod;
    private float layersOpacity = 1f;
    private boolean legendVisible;
    private boolean animating;
    private boolean alertPolygons;
    private WeatherMap.OnWeatherMapLongClickListener longClickListener;

    public WeatherMapExt(WeatherMapView view) {
        view.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                map.setMapType(mapType);
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                    @Override
                    public void onMapLongClick(LatLng latLng) {
                        if (longClickListener != null) longClickListener.onWeatherMapLongClick(latLng);
                    }
                });
            }
        });
    }

    public void setOnWeatherMapLongClickListener(WeatherMap.OnWeatherMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void addMapProduct(Product product, float opacity) {
        products.put(product, opacity);
    }

    public void removeMapProduct(Product product) {
        products.remove(product);
    }

    public boolean hasMapProduct(Product product) {
        return products.containsKey(product);
    }

    public void addTileProduct(String code, String config, float opacity, float timestep, boolean animated, float zIndex) {
        layers.add(new TileProductLayer(code, config, opacity, timestep, animated));
    }

    public void removeTileProduct(TileProductLayer layer) {
        layers.remove(layer);
    }

    public List<Layer> getLayersByType(Class<? extends Layer> type) {
        List<Layer> found = new ArrayList<>();
        for (Layer layer : layers) {
            if (type.isInstance(layer)) found.add(layer);
        }
        return found;
    }

    public void setNWSAlertPolygonsEnabled(boolean enabled) {
        alertPolygons = enabled;
    }

    public boolean isNWSAlertPolygonsEnabled() {
        return alertPolygons;
    }

    public CameraPosition getCameraPosition() {
        return googleMap != null ? googleMap.getCameraPosition() : cameraPosition;
    }

    public void moveCamera(LatLng target, float zoom) {
        cameraPosition = CameraPosition.fromLatLngZoom(target, zoom);
        if (googleMap != null) googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        if (googleMap != null) googleMap.setMapType(mapType);
    }

    public int getRefreshPeriod() {
        return refreshPeriod;
    }

    public void setRefreshPeriod(int refreshPeriod) {
        this.refreshPeriod = refreshPeriod;
    }

    public float getLayersOpacity() {
        return layersOpacity;
    }

    public void setLayersOpacity(float layersOpacity) {
        this.layersOpacity = layersOpacity;
        for (Layer layer : layers) layer.setOpacity(layersOpacity);
    }

    public boolean isLegendViewVisible() {
        return legendVisible;
    }

    public void showLegendView() {
        legendVisible = true;
    }

    public void hideLegendView() {
        legendVisible = false;
    }

    public void startAnimation(WeatherMap.AnimationLoadingProgressListener listener) {
        animating = true;
        if (listener != null) listener.onAnimationLoadingProgress(layers.size(), layers.size());
    }

    public void stopAnimation() {
        animating = false;
    }

    public boolean isAnimating() {
        return animating;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        if (googleMap != null) googleMap.setPadding(left, top, right, bottom);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        layers.clear();
        products.clear();
    }
}
