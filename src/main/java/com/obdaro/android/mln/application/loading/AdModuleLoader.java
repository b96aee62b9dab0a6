/*
 * Builds the startup step that downloads the ad configuration JSON, parses it with the ads
 * library's Gson adapter, and turns it into an AdModule. The module holds that configuration and
 * an AdManager created from it. The AdManager config maps each ad network type to a factory, so
 * the manager can build a network for any type the configuration names. The step emits one
 * LoadingResult whose applier gives the module to the loading activity. It runs on the io
 * scheduler, and a missing URL, download failure or parse failure ends it with an error.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;

import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.ads.config.AdGsonAdapter;
import com.obdaro.ads.config.constants.HeaderNetworkType;
import com.obdaro.ads.config.constants.NetworkType;
import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.ads.headerbid.a9.A9HeaderNetwork;
import com.obdaro.android.mln.ads.mediation.AdManager;
import com.obdaro.android.mln.ads.mediation.dfp.DfpAdNetwork;
import com.obdaro.android.mln.ads.mediation.facebook.FacebookAdNetwork;
import com.obdaro.android.mln.ads.mediation.mln.MlnAdNetwork;
import com.obdaro.android.mln.ads.mediation.nativo.NativoAdNetwork;
import com.obdaro.android.mln.ads.mediation.taboola.TaboolaAdNetwork;
import com.obdaro.android.mln.ads.mediation.vast.VastAdNetwork;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.util.AppSettings;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.common.base.Optional;
import com.google.gson.GsonBuilder;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Startup loading step that downloads the ad configuration named by AD_CONFIG_URL and sets up the
 * ad manager with a factory for each ad network type.
 */
public class AdModuleLoader {
    /**
     * Tag shown in the LoadingResult's completion message.
     */
    public static final String TAG = "AdModuleLoader";

    private AdModuleLoader() {
    }

    public static Observable<LoadingResult> loader(final Context context, final SettingRetriever settings) {
        // Captured when loader() is called, not at subscription, so the reported duration also
        // counts any wait before the step is subscribed.
        final long elapsedMs = AppLoadingActivity.getElapsedMs();
        final Optional<String> configUrl = settings.getSettingForKey(AppSettings.AD_CONFIG_URL);
        if (!configUrl.isPresent()) {
            // Fails without touching the network; the subscriber gets this through onError, like a
            // download or parse failure.
            return Observable.error(new IllegalStateException("No ad configuration is set up for this app"));
        }
        final OkNetwork network = MobileLocalNews.getNetworkService();
        // The A9 factory, which lives on in the module, gets the application context rather than
        // the Context passed in.
        final Context appContext = context.getApplicationContext();
        return network.getUrl(configUrl.get())
                .compose(OkUtil.responseAsType(AdGsonAdapter.Companion.adapt(new GsonBuilder()).create(),
                        AdConfiguration.class))
                .map(new Func1<AdConfiguration, LoadingResult>() {
                    @Override
                    public LoadingResult call(AdConfiguration configuration) {
                        // Factories are registered only after the configuration has been parsed,
                        // so a failed download never creates them.
                        AdManager.Config config = new AdManager.Config();
                        config.getHeaderFactories().put(HeaderNetworkType.A9,
                                new A9HeaderNetwork.Factory(appContext, BuildConfig.DEBUG));
                        config.getNetworkFactories().put(NetworkType.DFP, new DfpAdNetwork.Factory(settings));
                        config.getNetworkFactories().put(NetworkType.MLN, new MlnAdNetwork.Factory(network));
                        config.getNetworkFactories().put(NetworkType.FACEBOOK, FacebookAdNetwork.FACTORY);
                        config.getNetworkFactories().put(NetworkType.VAST, new VastAdNetwork.Factory());
                        config.getNetworkFactories().put(NetworkType.NATIVO, NativoAdNetwork.FACTORY);
                        config.getNetworkFactories().put(NetworkType.TABOOLA, TaboolaAdNetwork.FACTORY.INSTANCE);
                        // AdManager.create gets both the parsed configuration and the factory map,
                        // and the module keeps that same configuration beside the manager.
                        final AdModule module = new AdModule(configuration, AdManager.create(configuration, config));
                        return new LoadingResult(TAG, elapsedMs, new LoadingResult.Applier() {
                            @Override
                            public void applyLoadingResult(AppLoadingActivity activity) {
                                // Building the LoadingResult changes nothing in the activity; the
                                // module is installed only when the applier runs.
                                activity.applyAdModule(module);
                            }
                        });
                    }
                }).subscribeOn(Schedulers.io());
    }
}
