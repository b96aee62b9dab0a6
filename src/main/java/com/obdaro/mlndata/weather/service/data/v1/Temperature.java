/*
 * Gson-decoded pair of the "c" and "f" values; either may be null when its key is missing.
 */
package com.obdaro.mlndata.weather.service.data.v1;

import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A temperature in both scales.
 */
public class Temperature {
    @Expose
    @SerializedName("c")
    private Double celsiusTemp;

    @Expose
    @SerializedName("f")
    private Double fahrenheitTemp;

    public Double getCelsiusTemp() {
        return celsiusTemp;
    }

    public Double getFahrenheitTemp() {
        return fahrenheitTemp;
    }

    /**
     * Picks celsius for METRIC and fahrenheit for every other unit, so IMPERIAL gives "f"; the
     * boxed result may be null.
     */
    public Double tempForUnit(WeatherService.Units units) {
        return units == WeatherService.Units.METRIC ? celsiusTemp : fahrenheitTemp;
    }
}
