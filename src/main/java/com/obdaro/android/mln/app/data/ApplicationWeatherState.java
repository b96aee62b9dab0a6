/*
 * Keeps the app's weather selection: the channel the user picked, the channel resolved for the
 * current location, a required fallback channel, and the temperature unit. The picked channel id
 * and the unit are written to SharedPreferences on every change and read back in the constructor,
 * so they survive a restart. The resolved location channel is held only in memory.
 */
package com.obdaro.android.mln.app.data;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import timber.log.Timber;

public class ApplicationWeatherState implements CurrentWeatherState {
    public static final String TAG = ApplicationWeatherState.class.getSimpleName();
    private static final String PREFS_CURRENT_CHANNEL = TAG + ".PREFS_CURRENT_CHANNEL";
    private static final String PREFS_TEMPERATURE_UNITS = TAG + ".PREFS_TEMPERATURE_UNITS";
    private final SharedPreferences prefs;
    private Optional<String> activeChannelId = Optional.absent();
    private Optional<WeatherContentChannel> resolvedLocationChannel;
    private WeatherContentChannel defaultWxChannel;
    private WeatherService.Units units;

    public ApplicationWeatherState(SharedPreferences prefs,
                                   Optional<WeatherContentChannel> resolvedLocationChannel,
                                   @NonNull WeatherContentChannel defaultWeatherChannel) {
        this.prefs = prefs;
        // A missing key gives null, which becomes absent, meaning no channel has been picked.
        activeChannelId = Optional.fromNullable(prefs.getString(PREFS_CURRENT_CHANNEL, null));
        this.resolvedLocationChannel = resolvedLocationChannel;
        this.defaultWxChannel = Preconditions.checkNotNull(defaultWeatherChannel, "Default weather channel cannot be null");
        // With nothing stored, the unit falls back to IMPERIAL. A stored string that matches no
        // Units constant name makes valueOf throw IllegalArgumentException.
        units = WeatherService.Units.valueOf(
                prefs.getString(PREFS_TEMPERATURE_UNITS, WeatherService.Units.IMPERIAL.name()));
    }

    @Override
    public Optional<String> getUserActivatedChannelId() {
        return activeChannelId;
    }

    @Override
    @NonNull
    public Optional<WeatherContentChannel> getResolvedLocationChannel() {
        return resolvedLocationChannel;
    }

    @Override
    public void setResolvedLocationChannel(@Nullable WeatherContentChannel resolvedLocationChannel) {
        com.obdaro.android.tools.data.Preconditions.checkOnMainThread();
        Timber.i("ResolvedLocationChannel being set to %s", resolvedLocationChannel);
        // A null argument is stored as absent. Unlike the channel id and units, this value is not
        // written to preferences.
        this.resolvedLocationChannel = Optional.fromNullable(resolvedLocationChannel);
    }

    @Override
    @NonNull
    public WeatherService.Units getTemperatureUnit() {
        return units;
    }

    @Override
    public WeatherContentChannel getDefaultChannel() {
        return defaultWxChannel;
    }

    @Override
    public void activateResolvedLocationChannel() {
        // Clears both the field and the stored key, so getUserActivatedChannelId reports absent
        // now and after a restart.
        activeChannelId = Optional.absent();
        prefs.edit().remove(PREFS_CURRENT_CHANNEL).apply();
    }

    @Override
    public void setChannelToActive(@NonNull WeatherContentChannel wxChannel) {
        // The field is set before the asynchronous apply() write, so reads made right away already
        // see the new id.
        activeChannelId = Optional.of(wxChannel.getId());
        prefs.edit().putString(PREFS_CURRENT_CHANNEL, wxChannel.getId()).apply();
    }

    @Override
    public void setTemperatureUnit(WeatherService.Units units) {
        this.units = units;
        prefs.edit().putString(PREFS_TEMPERATURE_UNITS, units.toString()).apply();
    }
}
