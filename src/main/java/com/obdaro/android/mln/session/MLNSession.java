/*
 * Holds one process-wide analytics session: an id, a start time, a clock, an event factory and a
 * list of recorders. Events and activity resume or pause callbacks are fanned out to each recorder
 * in the order the recorders were added. startSession replaces the id and start time before
 * notifying recorders, and passes itself as ReadableSessionInfo so recorders read the new values.
 * It also carries a debug flag and an optional paywall for other code to read.
 */
package com.obdaro.android.mln.session;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.obdaro.paywall.Paywall;

import com.obdaro.android.mln.session.adobe.analytics.AdobeAnalyticsRecorder;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.time.Clock;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * The app's analytics session: it stamps events with its clock and hands them to its recorders.
 */
public class MLNSession implements ReadableSessionInfo, Application.ActivityLifecycleCallbacks {
    /**
     * Set once, under the class lock, by getExistingInstance.
     */
    private static MLNSession instance;

    private final Clock clock = new Clock();
    private final EventFactory eventFactory = new EventFactory(clock);
    /**
     * A copy-on-write list lets a recorder be added while another thread loops over the recorders;
     * each loop walks a snapshot.
     */
    private final List<BaseEventRecorder> recorders = new CopyOnWriteArrayList<>();
    /**
     * Id and start time get values at construction, so they can be read before startSession is
     * first called.
     */
    private String sessionId = UUID.randomUUID().toString();
    private long startTimestamp = clock.timestamp();
    private boolean debugMode;
    @Nullable private Paywall paywall;

    /**
     * The session of the running app, made on first use, recording to Adobe Analytics.
     */
    public static synchronized MLNSession getExistingInstance(Context context) {
        // The method is synchronized, so two threads calling it first at the same time still get a
        // single instance.
        if (instance == null) {
            instance = new MLNSession();
            // Added right after creation, so the Adobe recorder is first in the list and is called
            // first in every fan-out.
            instance.addRecorder(new AdobeAnalyticsRecorder());
        }
        return instance;
    }

    public Clock getClock() {
        return clock;
    }

    public EventFactory getEventFactory() {
        return eventFactory;
    }

    public void addRecorder(BaseEventRecorder recorder) {
        recorders.add(recorder);
    }

    /**
     * Starts a new session and tells every recorder of it.
     */
    public void startSession(Context context, String stationSlug, String stationName) {
        // Both fields are updated before the loop, so a recorder reading getSessionId or
        // getStartTimestamp inside startSession sees the new session.
        sessionId = UUID.randomUUID().toString();
        startTimestamp = clock.timestamp();
        for (BaseEventRecorder recorder : recorders) {
            recorder.startSession(context, stationSlug, stationName, this);
        }
    }

    public void recordEvent(Event event) {
        // The log text comes from the event's toString, which for BaseEvent is the class name plus
        // the navigation context.
        Timber.v("Recording event %s", event);
        for (BaseEventRecorder recorder : recorders) {
            recorder.onEvent(event);
        }
    }

    /**
     * Each activity's resume and pause reach every recorder (the application registers the session
     * for them).
     */
    @Override
    public void onActivityResumed(Activity activity) {
        for (BaseEventRecorder recorder : recorders) {
            recorder.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (BaseEventRecorder recorder : recorders) {
            recorder.onActivityPaused(activity);
        }
    }

    /**
     * Lifecycle callbacks other than resume and pause reach no recorder.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public boolean inDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public long getStartTimestamp() {
        return startTimestamp;
    }

    /** the article meter of the loaded app, null when the app has none */
    @Nullable
    public Paywall getPaywall() {
        return paywall;
    }

    public void setPaywall(@Nullable Paywall paywall) {
        this.paywall = paywall;
    }
}
