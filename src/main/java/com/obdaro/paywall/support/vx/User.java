/*
 * A reader of the subscription service, kept with its token and auth time. The package-private
 * builder sets the reader data and token. Auth data is set afterwards with setAuthData.
 */
package com.obdaro.paywall.support.vx;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.PaywallUser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A reader signed in to the subscription service, with the token the service gave.
 */
public class User implements PaywallUser {
    static class UserData {
        @Expose @SerializedName("uid") String uid;
        @Expose @SerializedName("email") String email;
    }

    @Expose private UserData user;
    @Expose private String authToken;
    @Expose private AuthData authData;

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public AuthData getAuthData() {
        return authData;
    }

    public void setAuthData(AuthData authData) {
        this.authData = authData;
    }

    public String getAuthToken() {
        return authToken;
    }

    /**
     * Builder methods are package-private, so only this package creates readers.
     */
    public static class Builder {
        /**
         * build returns this same instance, so calls made after build still change the built
         * reader.
         */
        private final User built = new User();

        Builder user(UserData user) {
            built.user = user;
            return this;
        }

        Builder authToken(String authToken) {
            built.authToken = authToken;
            return this;
        }

        User build() {
            return built;
        }
    }
}
