package com.obdaro.android.tools.data;

import android.os.Looper;

/**
 * Checks of the thread a call is made on.
 */
public enum Preconditions {
    ;

    /**
     * @throws IllegalStateException when not called on the main thread
     */
    public static void checkOnMainThread() {
        // Compares loopers, so a background thread that has its own looper still fails this check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on the main thread, was " + Thread.currentThread().getName());
        }
    }
}
