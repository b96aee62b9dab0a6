/* Stand-in for Amazon Publisher Services header bidding (com.amazon.device.ads), an ad service that is not served or reachable here: the members the app calls, no bidding; every request answers NO_FILL. */
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static AdRegistration instance;
    private final String appKey;
    private static boolean logging;
    private static boolean testing;

    private AdRegistration(String appKey) {
        this.appKey = appKey;
    }

    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (instance == null || !instance.appKey.equals(appKey)) {
            instance = new AdRegistration(appKey);
        }
        return instance;
    }

    /**
     * Only stores the flag; nothing here logs.
     */
    public static void enableLogging(boolean enable) {
        logging = enable;
    }

    public static void enableTesting(boolean enable) {
        testing = enable;
    }
}
