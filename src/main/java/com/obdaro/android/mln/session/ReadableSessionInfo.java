package com.obdaro.android.mln.session;

/**
 * What a recorder may know of the session.
 */
public interface ReadableSessionInfo {
    /**
     * Both values are replaced each time the session starts anew.
     */
    String getSessionId();

    long getStartTimestamp();
}
