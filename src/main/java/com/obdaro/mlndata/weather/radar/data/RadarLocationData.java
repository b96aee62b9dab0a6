/*
 * Reads latitude and longitude from JSON as strings and returns them as numbers.
 */
package com.obdaro.mlndata.weather.radar.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

public class RadarLocationData {

    @Expose
    @SerializedName("lat")
    private String latitude;

    @Expose
    @SerializedName("lng")
    private String longitude;

    public Double getLatitude() {
        return parseLocationDouble(latitude);
    }

    public Double getLongitude() {
        return parseLocationDouble(longitude);
    }

    /**
     * Any parse failure gives 0.0 instead of an exception. This includes a null or non-numeric
     * string, so a missing coordinate reads as zero.
     */
    @NotNull
    private Double parseLocationDouble(String longOrLat) {
        Double latOrLngDouble;
        try {
            latOrLngDouble = Double.parseDouble(longOrLat);
        } catch(Exception ex) {
            latOrLngDouble = 0d;
        }
        return latOrLngDouble;
    }
}
