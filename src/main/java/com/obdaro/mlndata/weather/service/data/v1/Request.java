/*
 * Gson-decoded object with a single "url" field; getUrl returns null when the key is absent.
 */
package com.obdaro.mlndata.weather.service.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * What was asked of the service.
 */
public class Request {
    @Expose
    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
