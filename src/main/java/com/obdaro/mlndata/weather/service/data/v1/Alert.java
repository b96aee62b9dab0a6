package com.obdaro.mlndata.weather.service.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A weather alert for a location; alerts order by severity, then by the later expiry.
 */
public class Alert implements Comparable<Alert> {
    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("severity")
    private AlertSeverity severity;

    @Expose
    @SerializedName("expires")
    private Timestamp expires;

    public String getTitle() {
        return title;
    }

    /** UNKNOWN when the service gives none or one this app does not know */
    public AlertSeverity getSeverity() {
        // Never null, so compareTo can rely on it.
        return severity != null ? severity : AlertSeverity.UNKNOWN;
    }

    public Timestamp getExpires() {
        return expires;
    }

    @Override
    public int compareTo(Alert other) {
        final int bySeverity = getSeverity().compareTo(other.getSeverity());
        // If either side lacks an expiry or its epoch, only severity decides, so equally severe
        // alerts compare 0.
        if (bySeverity != 0 || expires == null || other.expires == null || expires.getEpoch() == null || other.expires.getEpoch() == null) {
            return bySeverity;
        }
        // Ascending epoch: the earlier expiry sorts first.
        return expires.getEpoch().compareTo(other.expires.getEpoch());
    }
}
