/*
 * Gson-decoded "name" field of the data source; null when the key is absent.
 */
package com.obdaro.mlndata.weather.service.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Who supplied the data.
 */
public class Provider {
    @Expose
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
