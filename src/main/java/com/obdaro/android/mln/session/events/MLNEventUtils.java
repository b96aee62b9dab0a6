package com.obdaro.android.mln.session.events;

import com.google.common.base.Joiner;

/**
 * Helpers for event texts.
 */
public enum MLNEventUtils {
    /**
     * The enum has no constants: it only holds static helpers and cannot be instantiated.
     */
    ;

    /**
     * The parts joined by " / ", skipping missing ones, e.g. "News / Local / Storm".
     */
    public static String buildDescription(String... parts) {
        return Joiner.on(" / ").skipNulls().join(parts);
    }
}
