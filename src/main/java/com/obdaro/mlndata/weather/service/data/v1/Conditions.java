/*
 * Gson-decoded sky description built from the "label" and "icon" fields of the JSON.
 */
package com.obdaro.mlndata.weather.service.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The sky as a text and an icon, e.g. "Partly Cloudy".
 */
public class Conditions {
    @Expose
    @SerializedName("label")
    private String label;

    @Expose
    @SerializedName("icon")
    private Icon icon;

    public String getLabel() {
        return label;
    }

    public Icon getIcon() {
        return icon;
    }

    /**
     * Nested "icon" object; only its url is read, and each getter returns null when its key is
     * absent.
     */
    public static class Icon {
        @Expose
        @SerializedName("url")
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
