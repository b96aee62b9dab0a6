/*
 * Holds the paywall's single shared Gson instance.
 */
package com.obdaro.paywall.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The paywall's shared helpers.
 */
public enum Utils {
    /**
     * An enum with no constants cannot be instantiated, so it serves only as a holder of static
     * members.
     */
    ;
    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public static Gson gson() {
        return GSON;
    }
}
