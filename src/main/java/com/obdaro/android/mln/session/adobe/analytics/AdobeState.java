package com.obdaro.android.mln.session.adobe.analytics;

import java.util.Map;

/**
 * A screen state as Adobe Analytics tracks it.
 */
public interface AdobeState {
    String getStateName();

    /**
     * Receives the shared base data and returns the data for this state.
     */
    Map<String, Object> getContextData(Map<String, Object> base);
}
