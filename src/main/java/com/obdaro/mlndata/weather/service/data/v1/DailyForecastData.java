/*
 * Holds the JSON's top-level location, temperature and conditions objects and the "daily" array;
 * the object fields stay null when their key is missing.
 */
package com.obdaro.mlndata.weather.service.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * The current conditions of a location with the forecast of the coming days, first day first.
 */
public class DailyForecastData {
    @Expose
    @SerializedName("location")
    private WeatherLocation location;

    @Expose
    @SerializedName("temperature")
    private Temperature temperature;

    @Expose
    @SerializedName("conditions")
    private Conditions conditions;

    @Expose
    @SerializedName("daily")
    private List<ForecastTimeSpan> dailyForecasts;

    public WeatherLocation getLocation() {
        return location;
    }

    public Temperature getTemperature() {
        return temperature;
    }

    public Conditions getConditions() {
        return conditions;
    }

    /**
     * Never null: a missing "daily" array reads as an empty list, unlike the other getters, which
     * may return null.
     */
    public List<ForecastTimeSpan> getDailyForecasts() {
        return dailyForecasts != null ? dailyForecasts : Collections.<ForecastTimeSpan>emptyList();
    }
}
