/*
 * One element of the "daily" array, decoded by Gson from its timestamp, conditions, high and low
 * objects.
 */
package com.obdaro.mlndata.weather.service.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

/**
 * The forecast for one period (a day): its start, the sky and the high and low.
 */
public class ForecastTimeSpan {
    @Expose
    @SerializedName("timestamp")
    private Timestamp timestamp;

    @Expose
    @SerializedName("conditions")
    private Conditions conditions;

    @Expose
    @Nullable
    @SerializedName("high")
    private Temperature highTemperature;

    @Expose
    @Nullable
    @SerializedName("low")
    private Temperature lowTemperature;

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public Conditions getConditions() {
        return conditions;
    }

    @Nullable
    public Temperature getHighTemperature() {
        return highTemperature;
    }

    @Nullable
    public Temperature getLowTemperature() {
        return lowTemperature;
    }
}
