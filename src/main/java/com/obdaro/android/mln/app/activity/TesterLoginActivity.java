/*
 * Hosts AppSelectionFragment and acts as its Host, prefilling it with the last user and password
 * that cacheLogin stored. The fragment calls getLoginInteractor for each login, onAppSelected when
 * an app is picked, and removeSearch to close. Picking an app stores its id, starts the loading
 * screen and finishes this activity, so back does not return here.
 */
package com.obdaro.android.mln.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.obdaro.android.mln.app.fragment.AppSelectionFragment;
import com.obdaro.android.mln.app.interactor.AppListLoginInteractor;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.google.common.base.Optional;

/**
 * Tester tool: signs in to the app list and loads the chosen app.
 */
public class TesterLoginActivity extends AppCompatActivity implements AppSelectionFragment.Host {
    private static final String PREF_USER = "TesterLoginActivity.USER";
    private static final String PREF_PASSWORD = "TesterLoginActivity.PASSWORD";

    public static Intent newIntent(Context context) {
        // NEW_TASK allows the activity to be launched from a context that is not an activity.
        return new Intent(context, TesterLoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Absent until cacheLogin has stored a value.
     */
    public static Optional<String> getCachedUser(SharedPreferences prefs) {
        return Optional.fromNullable(prefs.getString(PREF_USER, null));
    }

    public static Optional<String> getCachedPassword(SharedPreferences prefs) {
        return Optional.fromNullable(prefs.getString(PREF_PASSWORD, null));
    }

    public static void cacheLogin(SharedPreferences prefs, String user, String password) {
        // apply writes to disk in the background, but a read made right after it already sees the
        // new values in memory.
        prefs.edit().putString(PREF_USER, user).putString(PREF_PASSWORD, password).apply();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresh start only; a restored fragment keeps the arguments it was created with.
        if (savedInstanceState == null) {
            SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, AppSelectionFragment.newFragment(false,
                            getCachedUser(prefs).orNull(), getCachedPassword(prefs).orNull()))
                    .commit();
        }
    }

    @Override
    public AppListLoginInteractor getLoginInteractor() {
        // Returns a new interactor on each call, backed by the app's network service.
        return new AppListLoginInteractor.Impl(MobileLocalNews.getNetworkService());
    }

    @Override
    public void removeSearch() {
        finish();
    }

    @Override
    public void onAppSelected(String appId) {
        // The id is set before the loading screen starts, so that screen loads the chosen app.
        MobileLocalNews.getInstance(this).setAppId(appId);
        startActivity(AppLoadingActivity.newIntent(this));
        finish();
    }
}
