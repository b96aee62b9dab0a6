package com.obdaro.android.mln.app.presenter;

import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.mlndata.weather.service.WeatherService;

/**
 * The settings screen's rules: which push settings the app and device allow, turning alerts on and
 * off at the push service, the temperature unit, autoplay and the debug mode.
 */
public class SettingsPresenter {
    public interface SettingsView {
        void hideDoAppBranding(boolean shouldHide);

        void hidePushPreference();

        void hideSoundVibrate();

        void hideTopics();

        void hidePushSwitch();

        void hidePushSettings();

        void setPushEnabled(boolean shouldEnable);

        void setPushOptionsEnabled(boolean shouldEnable);

        void hideWeatherPreference();

        void updateSelectedUnits(WeatherService.Units units);

        void updateAutoPlay(String autoPlayValue);

        void setDebugMode(boolean shouldShow);
    }

    private final PushModule pushModule;
    private final WeatherModule weatherModule;
    private final SharedPreferences prefs;
    private final String autoPlayKey;
    private final String autoPlayDefault;
    @Nullable private SettingsView view;
    private boolean debugMode;

    public SettingsPresenter(PushModule pushModule, WeatherModule weatherModule, SharedPreferences prefs,
                             String autoPlayKey, String autoPlayDefault) {
        this.pushModule = pushModule;
        this.weatherModule = weatherModule;
        this.prefs = prefs;
        this.autoPlayKey = autoPlayKey;
        this.autoPlayDefault = autoPlayDefault;
    }

    public void attachView(SettingsView view) {
        this.view = view;
        view.hideDoAppBranding(true);
        if (!pushModule.doesAppSupportPush()) {
            view.hidePushPreference();
        } else {
            if (!pushModule.doesDeviceSupportPush()) {
                view.hidePushSwitch();
            }
            if (!PushModule.canCustomizeAlerts(pushModule, weatherModule)) {
                view.hideTopics();
            }
            // From Android 8 the system's channel settings replace the app's sound and vibrate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                view.hideSoundVibrate();
            } else {
                view.hidePushSettings();
            }
            final boolean enabled = pushModule.getPushManager().isPushEnabled();
            view.setPushEnabled(enabled);
            view.setPushOptionsEnabled(enabled);
        }
        view.updateSelectedUnits(state().getTemperatureUnit());
        view.updateAutoPlay(prefs.getString(autoPlayKey, autoPlayDefault));
        view.setDebugMode(debugMode);
    }

    public void detachView() {
        view = null;
    }

    public void setPushEnabled(boolean enabled) {
        pushModule.getPushManager().setPushEnabled(enabled);
        if (view != null) {
            view.setPushOptionsEnabled(enabled);
        }
    }

    public void setWeatherUnits(WeatherService.Units units) {
        state().setTemperatureUnit(units);
        if (view != null) {
            view.updateSelectedUnits(units);
        }
    }

    public void setAutoPlay(String value) {
        prefs.edit().putString(autoPlayKey, value).apply();
        if (view != null) {
            view.updateAutoPlay(value);
        }
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        if (view != null) {
            view.setDebugMode(debugMode);
        }
    }

    private CurrentWeatherState state() {
        return weatherModule.getState();
    }
}
