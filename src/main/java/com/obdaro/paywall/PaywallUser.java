package com.obdaro.paywall;

/**
 * A signed-in reader.
 */
public interface PaywallUser {
    /**
     * Null here makes UserStore treat the reader as not signed in.
     */
    AuthData getAuthData();
}
