package com.obdaro.paywall;

import com.google.gson.annotations.Expose;

/**
 * When a user was authorized; a user never authorized has no time.
 */
public class AuthData {
    @Expose private long authorizedAt;

    public static AuthData createAuthAt(long time) {
        AuthData data = new AuthData();
        data.authorizedAt = time;
        return data;
    }

    public long getAuthorizedAt() {
        return authorizedAt;
    }

    /**
     * Zero, which is the value of a field never set, means never authorized; so does any negative
     * time.
     */
    public boolean isAuthorized() {
        return authorizedAt > 0;
    }
}
