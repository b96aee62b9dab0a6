package com.obdaro.mlndata.weather.service.data.v1;

/**
 * How serious an alert is, least serious first (Alerts compares by this order).
 */
public enum AlertSeverity {
    /**
     * Declaration order is the ranking; inserting a value reorders comparisons.
     */
    UNKNOWN, MINOR, MODERATE, SEVERE, EXTREME
}
