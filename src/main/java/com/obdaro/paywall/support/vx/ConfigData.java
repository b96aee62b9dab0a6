/*
 * Holds the subscription service's settings for this app, filled from JSON.
 */
package com.obdaro.paywall.support.vx;

import com.google.gson.annotations.Expose;

/**
 * The subscription service's settings for this app.
 */
public class ConfigData {
    @Expose private String host;
    @Expose private String clientId;
    @Expose private String clientSecret;
    @Expose private String resourceId;
    /**
     * Stays 0 when the JSON has no such field.
     */
    @Expose private int loginValidDurationDays;

    public String getHost() {
        return host;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getResourceId() {
        return resourceId;
    }

    public int getLoginValidDurationDays() {
        return loginValidDurationDays;
    }
}
