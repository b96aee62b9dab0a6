/*
 * Gson-decoded alerts reply for one location.
 */
package com.obdaro.mlndata.weather.service.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

/**
 * The alerts of a location.
 */
public class AlertData {
    @Expose
    @SerializedName("alerts")
    private List<Alert> alerts;

    /**
     * Gives an empty list when the reply had no "alerts" key, so callers can iterate without a
     * null check.
     */
    public List<Alert> getAlerts() {
        return alerts != null ? alerts : Collections.<Alert>emptyList();
    }
}
