/*
 * Meters article reads for readers who are not signed in. requestItemAccess lets a signed-in
 * reader through at once. Otherwise it loads two values from the SharedPreferences: the ids
 * already read, kept as one newline-joined string, and the start time of the current period. When
 * a full period has passed, the list is emptied and a new period starts now. An id already in the
 * list passes without being counted. A new id is added and saved only while the list is shorter
 * than meterLimit.
 */
package com.obdaro.paywall;

import android.content.SharedPreferences;

import com.obdaro.time.Clock;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The article meter: a reader who is not signed in may read meterLimit articles in each period of
 * meterDays days; an article read before in the period stays open. The meter is kept in the
 * preferences.
 */
public class Paywall {
    /**
     * Preference keys that only requestItemAccess reads and writes.
     */
    private static final String PREF_PERIOD_START = "Paywall.PERIOD_START";
    private static final String PREF_VIEWED = "Paywall.VIEWED";

    /**
     * Holds only the enabled flag passed to the constructor; requestItemAccess does not consult
     * it.
     */
    public static class Status {
        private final boolean paywallEnabled;

        Status(boolean paywallEnabled) {
            this.paywallEnabled = paywallEnabled;
        }

        public boolean isPaywallEnabled() {
            return paywallEnabled;
        }
    }

    private final Status status;
    private final int meterLimit;
    private final long periodMs;
    private final AuthenticationService authService;
    private final SharedPreferences prefs;
    private final Clock clock;

    public Paywall(boolean enabled, int meterLimit, int meterDays, AuthenticationService authService,
                   SharedPreferences prefs, Clock clock) {
        this.status = new Status(enabled);
        this.meterLimit = meterLimit;
        // Example: meterDays 30 gives 2,592,000,000 ms.
        this.periodMs = TimeUnit.DAYS.toMillis(meterDays);
        this.authService = authService;
        this.prefs = prefs;
        this.clock = clock;
    }

    public Status getStatus() {
        return status;
    }

    public AuthenticationService getAuthService() {
        return authService;
    }

    /**
     * Synchronized so that two calls on this instance cannot interleave their read and rewrite of
     * the stored list. Example with meterLimit 3 and stored ids a, b and c: id b returns ALLOWED,
     * and id d returns DENIED_BY_METER.
     */
    public synchronized PaywallResponse requestItemAccess(String id) {
        if (authService.getAuthorizedUser().isPresent()) {
            return new PaywallResponse(PaywallResponse.Result.ALLOWED);
        }
        final long now = clock.timestamp();
        List<String> viewed = new ArrayList<>(Splitter.on('\n').omitEmptyStrings().splitToList(prefs.getString(PREF_VIEWED, "")));
        // With no stored start, the default is now, so the elapsed time is 0 and the start is
        // recorded below.
        if (now - prefs.getLong(PREF_PERIOD_START, now) >= periodMs) {
            viewed.clear();
            prefs.edit().putLong(PREF_PERIOD_START, now).apply();
        } else if (!prefs.contains(PREF_PERIOD_START)) {
            prefs.edit().putLong(PREF_PERIOD_START, now).apply();
        }
        if (viewed.contains(id)) {
            return new PaywallResponse(PaywallResponse.Result.ALLOWED);
        }
        if (viewed.size() >= meterLimit) {
            return new PaywallResponse(PaywallResponse.Result.DENIED_BY_METER);
        }
        viewed.add(id);
        prefs.edit().putString(PREF_VIEWED, Joiner.on('\n').join(viewed)).apply();
        return new PaywallResponse(PaywallResponse.Result.ALLOWED_BY_METER);
    }
}
