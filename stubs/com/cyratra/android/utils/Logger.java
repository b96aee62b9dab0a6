/* Stand-in for the missing part of the content-recommendation widget SDK copy in com.cyratra.android (an ad service that cannot be had here): only the members the app calls. */
package com.cyratra.android.utils;

import android.util.Log;

public class Logger {
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
