/*
 * Builds the startup step that installs the weather module, doing its work on an io thread. It
 * reads the weather config JSON from settings and fails at once when the setting is absent. It
 * then builds the service and channel discovery against the config's service URL and asks
 * discovery for the channel at the given location. The first channel discovery emits becomes both
 * the resolved and the default channel of the weather state. The finished module is only handed to
 * AppLoadingActivity when the activity runs the result's Applier.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.obdaro.android.mln.app.data.ApplicationWeatherState;
import com.obdaro.android.mln.app.data.ObservableWeatherState;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.channels.utils.ChannelUtils;
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.util.AppSettings;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Startup loading step that sets up the weather module from the WEATHER_CONFIG_OBJECT setting: the
 * weather service, the channel lookups and the weather state, whose resolved and default channel
 * is the one nearest the app's location.
 */
public class WeatherModuleLoader {
    public static final String TAG = "WeatherModuleLoader";

    /**
     * Fields read from the config JSON. alertsEnabled is a boxed Boolean, so a missing key stays
     * null, and the module then gets false.
     */
    static class Config {
        @Expose String serviceUrl;
        @Expose Boolean alertsEnabled;
    }

    private WeatherModuleLoader() {
    }

    public static Observable<LoadingResult> create(Context context, final SharedPreferences prefs,
                                                   SettingRetriever settings, Location location) {
        // Read once, when the Observable is created, and carried unchanged into the result rather
        // than read when the lookup completes.
        final long elapsedMs = AppLoadingActivity.getElapsedMs();
        final Optional<String> configJson = settings.getSettingForKey(AppSettings.WEATHER_CONFIG_OBJECT);
        if (!configJson.isPresent()) {
            // Returned as an error Observable rather than thrown, so the caller sees the failure
            // through the same subscription as a successful load.
            return Observable.error(new IllegalStateException("No weather service is set up for this app"));
        }
        final Config config = ChannelUtils.gson().fromJson(configJson.get(), Config.class);
        final OkNetwork network = MobileLocalNews.getNetworkService();
        final WeatherService service = new WeatherService(network, config.serviceUrl);
        final WeatherChannelDiscovery discovery = new WeatherChannelDiscovery(network, config.serviceUrl);

        // first() keeps only the first channel and ends the lookup there. If discovery completes
        // without emitting any, first() fails with NoSuchElementException, so the step errors
        // instead of building a module.
        return discovery.lookupChannelByGeo(location.getLatitude(), location.getLongitude())
                .first()
                .map(new Func1<WeatherContentChannel, LoadingResult>() {
                    @Override
                    public LoadingResult call(WeatherContentChannel nearest) {
                        final WeatherModule module = new WeatherModule(service, discovery,
                                new ObservableWeatherState(new ApplicationWeatherState(prefs,
                                        Optional.of(nearest), nearest)),
                                config.alertsEnabled != null && config.alertsEnabled);
                        // The module is complete here, but the activity receives it only when it
                        // calls applyLoadingResult on this Applier.
                        return new LoadingResult(TAG, elapsedMs, new LoadingResult.Applier() {
                            @Override
                            public void applyLoadingResult(AppLoadingActivity activity) {
                                activity.applyWeatherModule(module);
                            }
                        });
                    }
                }).subscribeOn(Schedulers.io());
    }
}
