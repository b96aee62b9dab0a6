/* Stand-in for the Baron weather SDK: told when a layer has refreshed. */
package com.bradanor.velocityweather.Map;

public interface RefreshLayerCallback {
    void onRefreshed(Layer layer);
}
