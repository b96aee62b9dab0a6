package com.obdaro.android.mln.session.quantcast.analytics;

/**
 * An event that Quantcast records, by its navigation context.
 */
public interface QuantcastEvent {
    /**
     * Same name and spelling as Event's method, so a single method satisfies both interfaces.
     */
    String getNaviagtionContextString();
}
