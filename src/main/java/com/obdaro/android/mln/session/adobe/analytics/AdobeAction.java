package com.obdaro.android.mln.session.adobe.analytics;

import java.util.Map;

/**
 * An action as Adobe Analytics tracks it.
 */
public interface AdobeAction {
    String getActionName();

    /**
     * GenericRecordableEvent returns the base data, adding its label when it has one.
     */
    Map<String, Object> getContextData(Map<String, Object> base);
}
