/* Stand-in for the Baron weather SDK: a tile product shown as a layer of the map. */
package com.bradanor.velocityweather.Map.TileProductLayer;

import com.bradanor.velocityweather.Map.AnimationLayer;

public class TileProductLayer extends AnimationLayer {
    public TileProductLayer(String productCode, String productConfig, float opacity, float timestep, boolean animated) {
        this.productCode = productCode;
        this.productConfig = productConfig;
        this.opacity = opacity;
        this.timestep = timestep;
        this.animated = animated;
    }
}
