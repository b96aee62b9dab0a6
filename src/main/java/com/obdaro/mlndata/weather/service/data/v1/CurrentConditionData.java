/*
 * Read-only v1 model of a current-conditions response. Gson fills the seven fields from their JSON
 * keys, and only the getters expose them, since the class has no setters or constructor logic.
 */
package com.obdaro.mlndata.weather.service.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CurrentConditionData {
    /**
     * Version tag of this response model, the same as its package segment.
     */
    public static final String VERSION = "v1";

    @Expose
    @SerializedName("created")
    private Timestamp created;

    @Expose
    @SerializedName("provider")
    private Provider provider;

    @Expose
    @SerializedName("request")
    private Request request;

    @Expose
    @SerializedName("location")
    private WeatherLocation weatherLocation;

    @Expose
    @SerializedName("timestamp")
    private Timestamp timestamp;

    @Expose
    @SerializedName("temperature")
    private Temperature temperature;

    @Expose
    @SerializedName("conditions")
    private Conditions conditions;

    public Timestamp getCreated() {
        return created;
    }

    public Provider getProvider() {
        return provider;
    }

    public Request getRequest() {
        return request;
    }

    /**
     * The JSON key is "location". The getter name matches the key, not the field name.
     */
    public WeatherLocation getLocation() {
        return weatherLocation;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public Temperature getTemperature() {
        return temperature;
    }

    public Conditions getConditions() {
        return conditions;
    }
}
