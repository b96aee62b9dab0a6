package com.obdaro.android.mln.application;

import android.app.Activity;
import android.content.SharedPreferences;

import com.obdaro.android.mln.app.onboarding.OnboardingActivity;

/**
 * What the home screen shows a reader once: the onboarding on the first start.
 */
public enum UserPopups {
    ;

    public static void launchUserPopups(Activity activity) {
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(activity);
        if (!Persistence.wasOnboardingShown(prefs)) {
            // Marked as shown before the launch, so the onboarding opens at most once even if this
            // runs again.
            Persistence.setOnboardingShown(prefs);
            activity.startActivity(OnboardingActivity.newIntent(activity));
        }
    }
}
