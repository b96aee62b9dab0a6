/*
 * One entry of a radar series: a current time slice plus optional forecast time slices.
 */
package com.obdaro.mlndata.weather.radar.data;

import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SeriesEntryData {
    @Expose
    @SerializedName("ts")
    private Long timestamp;

    @Expose
    @SerializedName("fts")
    private List<Long> forecastTimestamps;

    public Long getTimeslice() {
        return timestamp;
    }

    /**
     * Never returns null. A missing "fts" gives an empty immutable list, otherwise the stored list
     * itself.
     */
    public List<Long> getForecastTimeslices() {
        if(forecastTimestamps == null) {
            return ImmutableList.of();
        }

        return forecastTimestamps;
    }
}
