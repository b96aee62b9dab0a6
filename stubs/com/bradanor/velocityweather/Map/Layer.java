/* Stand-in for the Baron weather SDK: a layer drawn over the weather map. */
package com.bradanor.velocityweather.Map;

public abstract class Layer {
    protected float opacity = 1f;

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }
}
