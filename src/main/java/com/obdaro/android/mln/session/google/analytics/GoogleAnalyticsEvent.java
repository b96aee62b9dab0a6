package com.obdaro.android.mln.session.google.analytics;

import com.google.common.base.Optional;

/**
 * An event as Google Analytics records it.
 */
public interface GoogleAnalyticsEvent {
    String getEventCategory();

    String getEventAction();

    /**
     * May return null, since GenericRecordableEvent returns its label, which can be missing.
     */
    String getEventLabel();

    Optional<Long> getEventValue();
}
