package com.obdaro.android.mln.session;

import android.content.Context;

/**
 * The app's analytics session.
 */
public class MLNSession {
    private static MLNSession instance;

    private boolean debugMode;

    /**
     * The session of the running app, made on first use.
     */
    public static synchronized MLNSession getExistingInstance(Context context) {
        if (instance == null) {
            instance = new MLNSession();
        }
        return instance;
    }

    public boolean inDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
