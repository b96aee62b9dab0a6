package com.obdaro.android.mln.articles.paywall.config;

import com.google.gson.annotations.Expose;

/**
 * The publisher's texts for the login form; assistMode says which support links follow the assist
 * text (0 none, 1 email, 2 call, 3 both).
 */
public class LoginResources {
    @Expose private String idHint;
    @Expose private String secretHint;
    @Expose private String action;
    @Expose private String assist;
    /**
     * A missing key reads as 0, so no support links follow.
     */
    @Expose private int assistMode;

    public String getIdHint() {
        return idHint;
    }

    public String getSecretHint() {
        return secretHint;
    }

    public String getAction() {
        return action;
    }

    public String getAssist() {
        return assist;
    }

    public int getAssistMode() {
        return assistMode;
    }
}
