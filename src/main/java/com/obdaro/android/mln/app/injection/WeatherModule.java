package com.obdaro.android.mln.app.injection;

import android.content.Context;
import android.location.Location;

import com.obdaro.android.mln.app.data.ObservableWeatherState;
import com.obdaro.android.mln.app.radar.RadarProvider;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.weather.service.WeatherService;

import rx.Observable;

/**
 * The app's weather parts: the weather service, channel lookups and the chosen channel.
 */
public class WeatherModule {
    private final WeatherService service;
    private final WeatherChannelDiscovery discovery;
    private final ObservableWeatherState state;
    private final boolean weatherAlertsEnabled;
    private RadarProvider radarProvider;

    public WeatherModule(WeatherService service, WeatherChannelDiscovery discovery, ObservableWeatherState state, boolean weatherAlertsEnabled) {
        this.service = service;
        this.discovery = discovery;
        this.state = state;
        this.weatherAlertsEnabled = weatherAlertsEnabled;
    }

    public WeatherService getService() {
        return service;
    }

    public WeatherChannelDiscovery getDiscovery() {
        return discovery;
    }

    public ObservableWeatherState getState() {
        return state;
    }

    /**
     * The weather channels near a place, nearest first.
     */
    public Observable<WeatherContentChannel> searchByGeo(Location location, Context context) {
        return discovery.lookupChannelByGeo(location.getLatitude(), location.getLongitude());
    }

    /** whether the app offers weather alerts for its weather channels */
    public boolean isWeatherAlertsEnabled() {
        return weatherAlertsEnabled;
    }

    /** the radar backend that the radar loader picked */
    public RadarProvider getRadarProvider() {
        return radarProvider;
    }

    public void setRadarProvider(RadarProvider radarProvider) {
        this.radarProvider = radarProvider;
    }
}
