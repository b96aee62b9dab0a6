package com.obdaro.android.mln.app.ui.radar.layers;

/**
 * A downloaded radar image (an animated GIF of the map region) shown over the map.
 */
public class WeatherImageOverlay {
    private final byte[] imageData;

    public WeatherImageOverlay(byte[] imageData) {
        this.imageData = imageData;
    }

    public byte[] getImageData() {
        return imageData;
    }
}
