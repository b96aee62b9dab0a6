/*
 * Builds the startup step that picks the radar provider. It parses WEATHER_PROVIDER_CONFIG as
 * JSON. When the provider name equals "barons" ignoring case and provider data is present, it
 * fetches Baron's product config with the access key and builds a Barons provider from it and both
 * keys. Otherwise it emits a WSI provider at once. The applier sets the chosen provider on the
 * weather module.
 */
package com.obdaro.android.mln.application.loading;

import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.radar.RadarProvider;
import com.obdaro.android.mln.app.radar.barons.BaronsProductConfig;
import com.obdaro.mlndata.channels.utils.ChannelUtils;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.util.AppSettings;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.common.base.Optional;

import rx.Observable;
import rx.functions.Func1;

/**
 * Startup loading step that picks the radar backend from the WEATHER_PROVIDER_CONFIG setting:
 * Baron's ("barons", with its keys and product config) or, by default, the WSI tile service.
 */
public class RadarProviderLoader {
    public static final String TAG = "RadarProviderLoader";
    private static final String PROVIDER_BARONS = "barons";

    private RadarProviderLoader() {
    }

    public static Observable<LoadingResult> loadProvider(final OkNetwork network,
                                                         SettingRetriever settings,
                                                         final WeatherModule weatherModule) {
        final long elapsedMs = AppLoadingActivity.getElapsedMs();
        final Optional<String> configJson = settings.getSettingForKey(AppSettings.WEATHER_PROVIDER_CONFIG);
        // An absent setting gives a null config and so the WSI branch. Malformed JSON makes
        // fromJson throw here, while the step is built, not through onError.
        final RadarProvider.ConfigData config = configJson.isPresent()
                ? ChannelUtils.gson().fromJson(configJson.get(), RadarProvider.ConfigData.class)
                : null;

        final Observable<RadarProvider> provider;
        // A config naming "BARONS" but with no provider data fails the last check and falls back
        // to WSI.
        if (config != null && PROVIDER_BARONS.equalsIgnoreCase(config.getProvider())
                && config.getProviderData() != null) {
            final String accessKey = config.getProviderData().getAccessKey();
            final String secretKey = config.getProviderData().getSecretKey();
            // If fetching the product config fails, the step ends with that error; it does not
            // fall back to WSI.
            provider = BaronsProductConfig.Companion.getConfig(network, accessKey).toObservable()
                    .map(new Func1<BaronsProductConfig, RadarProvider>() {
                        @Override
                        public RadarProvider call(BaronsProductConfig productConfig) {
                            return new RadarProvider.Barons(productConfig, accessKey, secretKey);
                        }
                    });
        } else {
            // The WSI provider needs no download, so this branch emits right away.
            provider = Observable.<RadarProvider>just(new RadarProvider.Wsi(network));
        }

        return provider.map(new Func1<RadarProvider, LoadingResult>() {
            @Override
            public LoadingResult call(final RadarProvider radarProvider) {
                return new LoadingResult(TAG, elapsedMs, new LoadingResult.Applier() {
                    @Override
                    public void applyLoadingResult(AppLoadingActivity context) {
                        weatherModule.setRadarProvider(radarProvider);
                    }
                });
            }
        });
    }
}
