/*
 * Maps each series id to its radar layer data, read from the "seriesInfo" JSON object.
 */
package com.obdaro.mlndata.weather.radar.data;

import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class RadarServiceData {
    @Expose
    @SerializedName("seriesInfo")
    Map<String, RadarLayerData> radarSeries;

    /**
     * Returns null when the map is absent, the id is null or empty, or no entry has that key.
     */
    @Nullable
    public RadarLayerData getRadarSeries(String seriesId) {
        RadarLayerData radarSeriesOrNull = null;

        if(radarSeries != null && !Strings.isNullOrEmpty(seriesId)) {
            radarSeriesOrNull = radarSeries.get(seriesId);
        }

        return radarSeriesOrNull;
    }
}
