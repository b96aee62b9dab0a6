/*
 * Hosts one settings fragment, chosen by a SettingType extra, and answers that fragment's
 * callbacks. onCreate builds a SettingsPresenter from the push module, the weather module, the
 * shared preferences and two string resources. getSettingsPresenter hands out that presenter. It
 * is rebuilt on every creation, including recreations, so restored fragments can still find one.
 */
package com.obdaro.android.mln.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.fragment.SettingsFragment;
import com.obdaro.android.mln.app.presenter.SettingsPresenter;
import com.obdaro.android.mln.application.CrossSubscribableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;

/**
 * The settings screen: the app's settings, or the tester's advanced settings.
 */
public class SettingsActivity extends CrossSubscribableActivity implements SettingsFragment.Callbacks {
    private static final String EXTRA_SETTING_TYPE = "SettingsActivity.EXTRA_SETTING_TYPE";

    /**
     * A missing extra also gives the app settings, because onCreate checks only for TEST_APP.
     */
    public enum SettingType {
        APP, TEST_APP
    }

    private SettingsPresenter settingsPresenter;

    /**
     * Entry point for the regular app settings.
     */
    public static Intent getLaunchIntent(Context context) {
        return settingsIntent(context, SettingType.APP);
    }

    public static Intent settingsIntent(Context context, SettingType type) {
        return new Intent(context, SettingsActivity.class).putExtra(EXTRA_SETTING_TYPE, type);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before the presenter is built, so getSettingsPresenter yields null in this case.
        if (isExpiring()) {
            return;
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.settings);
        }
        settingsPresenter = new SettingsPresenter(MobileLocalNews.getPushModule(), MobileLocalNews.getWeatherModule(),
                MobileLocalNews.getSharedPreferences(this), getString(R.string.cnt_autoplay),
                getString(R.string.enabled_value));
        if (savedInstanceState == null) {
            // A missing extra gives null, which falls through to the app settings.
            SettingType type = (SettingType) getIntent().getSerializableExtra(EXTRA_SETTING_TYPE);
            if (type == SettingType.TEST_APP) {
                // The advanced fragment goes through the support fragment manager and the app
                // settings fragment through the framework one, each matching its own fragment
                // class; both fill android.R.id.content.
                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, new AdvancedSettingsFragment())
                        .commit();
            } else {
                getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, SettingsFragment.newInstance())
                        .commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void openNotificationSettings() {
        // Always opens the topic customization, never the weather one.
        startActivity(PushCustomizationActivity.getLaunchIntent(this, PushCustomizationActivity.PushType.TOPIC));
    }

    @Override
    public SettingsPresenter getSettingsPresenter() {
        return settingsPresenter;
    }
}
