package com.obdaro.mlndata.weather.radar.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The available times of one radar layer, newest first as the service lists them.
 */
public class RadarLayerData {
    @Expose
    @SerializedName("series")
    private List<SeriesEntryData> series;

    /**
     * Null when "series" is absent from the JSON.
     */
    public List<SeriesEntryData> getSeries() {
        // Callers must check for null; an empty JSON array gives an empty list instead.
        return series;
    }
}
