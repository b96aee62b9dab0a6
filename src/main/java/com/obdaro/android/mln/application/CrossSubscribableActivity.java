package com.obdaro.android.mln.application;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.obdaro.android.mln.application.loading.AppLoadingActivity;

/**
 * The base of the app's screens. A screen started while the app is not loaded (after the process
 * was restarted, or from a link) is expiring: it hands its intent to the loading screen, which
 * starts it again once the app is loaded, and finishes.
 */
public abstract class CrossSubscribableActivity extends AppCompatActivity {
    private boolean expiring;

    protected boolean isExpiring() {
        // Runs the hand-off once. Later calls return true without starting another loading screen.
        if (!expiring && !MobileLocalNews.isLoadingComplete()) {
            expiring = true;
            // A copy of this screen's intent, which the loading screen is given for this screen.
            Intent referringIntent = new Intent(getIntent());
            startActivity(AppLoadingActivity.newIntent(this, referringIntent));
            finish();
        }
        return expiring;
    }
}
