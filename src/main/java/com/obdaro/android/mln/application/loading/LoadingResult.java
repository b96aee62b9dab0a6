package com.obdaro.android.mln.application.loading;

import android.support.annotation.Nullable;

import java.util.Locale;

/**
 * What one loading step produced: its tag, when it started, and what it installs in the app once it
 * reaches the loading screen (nothing for a null applier).
 */
public class LoadingResult {
    public interface Applier {
        void applyLoadingResult(AppLoadingActivity context);
    }

    private final String tag;
    private final long startedMs;
    @Nullable private final Applier applier;

    public LoadingResult(String tag, long startedMs, @Nullable Applier applier) {
        this.tag = tag;
        this.startedMs = startedMs;
        this.applier = applier;
    }

    /**
     * A step with nothing to install passes a null applier, and then this does nothing.
     */
    public void applyResult(AppLoadingActivity activity) {
        if (applier != null) {
            applier.applyLoadingResult(activity);
        }
    }

    public String getCompletionMessage(long elapsedMs) {
        // Time from setup to completion. For example, a step started at 1200 that completes at
        // 1950 reports "completed in 750 ms". Locale.US keeps the digits plain.
        return String.format(Locale.US, "%s completed in %d ms", tag, elapsedMs - startedMs);
    }
}
