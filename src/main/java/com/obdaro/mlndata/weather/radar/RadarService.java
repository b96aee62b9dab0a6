package com.obdaro.mlndata.weather.radar;

import rx.Observable;

/**
 * Gives the tile steps of a radar layer.
 */
public interface RadarService {
    /**
     * Emits one sequence, or fails when the service has no series for the layer.
     */
    Observable<RadarLayerSequence> getRadarSequence(RadarLayer layer);
}
