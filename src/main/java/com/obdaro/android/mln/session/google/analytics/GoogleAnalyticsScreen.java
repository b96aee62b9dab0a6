package com.obdaro.android.mln.session.google.analytics;

/**
 * A screen view as Google Analytics records it.
 */
public interface GoogleAnalyticsScreen {
    /**
     * The name a screen view is reported under.
     */
    String getScreenName();
}
