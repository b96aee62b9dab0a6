package com.obdaro.android.mln.session.events;

/**
 * Something the reader did or saw, recorded by the session's recorders.
 */
public interface Event {
    /**
     * Set when the event is created. EventFactory uses the session's clock.
     */
    long getTimestamp();

    /** where in the app the event happened, for logs and reports */
    String getNaviagtionContextString();
}
