package com.obdaro.android.mln.app.data;

import com.google.common.base.Optional;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.service.WeatherService;

import org.jetbrains.annotations.Nullable;

/**
 * Which weather channel the app shows: the one the user chose, else the one found for the
 * device's location, else the app's default; and the temperature unit.
 */
public interface CurrentWeatherState {
    /** the channel the user chose, absent when following the location */
    Optional<String> getUserActivatedChannelId();

    Optional<WeatherContentChannel> getResolvedLocationChannel();

    void setResolvedLocationChannel(@Nullable WeatherContentChannel resolvedLocationChannel);

    WeatherContentChannel getDefaultChannel();

    /** follows the location again, dropping the user's choice */
    void activateResolvedLocationChannel();

    void setChannelToActive(WeatherContentChannel channel);

    WeatherService.Units getTemperatureUnit();

    void setTemperatureUnit(WeatherService.Units units);
}
