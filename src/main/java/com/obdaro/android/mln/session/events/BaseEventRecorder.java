package com.obdaro.android.mln.session.events;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.session.ReadableSessionInfo;

/**
 * Passes the session's events to one analytics service; each step does nothing unless overridden.
 */
public abstract class BaseEventRecorder {
    /**
     * These hooks do nothing by default. A recorder overrides only the ones its service needs;
     * onEvent is the only one it must provide.
     */
    public void attach(Context context, String stationSlug, String stationName) {
    }

    /**
     * sessionInfo already holds the new id and start time.
     */
    public void startSession(Context context, String stationSlug, String stationName, ReadableSessionInfo sessionInfo) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public abstract void onEvent(Event event);
}
