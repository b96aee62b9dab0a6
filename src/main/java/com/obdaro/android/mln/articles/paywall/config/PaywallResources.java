/*
 * Holder for the publisher's paywall settings JSON. The nested login block is exposed through
 * getLoginResources, and any key the JSON lacks comes back null.
 */
package com.obdaro.android.mln.articles.paywall.config;

import com.google.gson.annotations.Expose;

/**
 * The publisher's paywall texts and support contacts (setting PAYWALL_TEXT_CONFIG_OBJECT).
 */
public class PaywallResources {
    @Expose private LoginResources login;
    @Expose private String emailSubject;
    @Expose private String supportEmail;
    @Expose private String supportPhone;

    public LoginResources getLoginResources() {
        return login;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public String getSupportPhone() {
        return supportPhone;
    }
}
