package com.obdaro.mlndata.weather.service.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A point in time as the weather service gives it: epoch seconds and the ISO-8601 text in the
 * location's time zone.
 */
public class Timestamp {
    /**
     * Boxed, so an answer without "epoch" leaves null here rather than zero. The value is in
     * seconds, not milliseconds.
     */
    @Expose
    @SerializedName("epoch")
    private Long epoch;

    @Expose
    @SerializedName("local")
    private String timestampInLocalTimezone;

    public Long getEpoch() {
        return epoch;
    }

    public String getTimestampInLocalTimezone() {
        return timestampInLocalTimezone;
    }
}
