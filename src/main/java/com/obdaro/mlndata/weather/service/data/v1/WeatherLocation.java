/*
 * Gson-decoded "id" and "name" of the location a reply describes; each getter returns null when
 * its key is missing.
 */
package com.obdaro.mlndata.weather.service.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The weather channel that data is for.
 */
public class WeatherLocation {
    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("name")
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
