/*
 * Builds the startup step that starts the session. It takes the slug from LINK_ID_KEY, falling
 * back to the app id, and the name from APP_NAME_KEY, falling back to the slug. It builds a
 * Paywall from PAYWALL_CONFIG_OBJECT when that setting is present and emits one LoadingResult at
 * once. Its applier sets the paywall, which may be null, on the existing session and then starts
 * the session with the slug and name.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.channels.utils.ChannelUtils;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.util.AppSettings;
import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.Paywall;
import com.obdaro.paywall.support.basic.BasicAuthService;
import com.obdaro.paywall.support.vx.ConfigData;
import com.obdaro.paywall.support.vx.PianoVxService;
import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

import java.io.File;

import rx.Observable;

/**
 * Startup loading step that starts the analytics session for the loaded app, named by its link id
 * and name, with the app's article meter (setting PAYWALL_CONFIG_OBJECT) when it has one.
 */
public class StartSessionLoader {
    public static final String TAG = "StartSessionLoader";
    private static final String PAYWALL_CONFIG = "PAYWALL_CONFIG_OBJECT";

    /**
     * Gson fills these fields from the paywall JSON, and any field missing from it keeps its Java
     * default: false, 0 or null.
     */
    static class PaywallConfig {
        @Expose boolean enabled;
        @Expose int meterLimit;
        @Expose int meterDays;
        /** "token" for the login page of the service in piano, else user name and password */
        @Expose String auth;
        @Expose String loginUrl;
        @Expose int loginValidDurationDays;
        @Expose ConfigData piano;
    }

    private StartSessionLoader() {
    }

    public static Observable<LoadingResult> create(Context context) {
        final long elapsedMs = AppLoadingActivity.getElapsedMs();
        final SettingRetriever settings = MobileLocalNews.getSettingRetriever();
        final String slug = settings.getSettingForKey(AppSettings.LINK_ID_KEY).or(MobileLocalNews.getAppId());
        // With neither setting present, the slug and the name both become the app id.
        final String name = settings.getSettingForKey(AppSettings.APP_NAME_KEY).or(slug);
        final Paywall paywall = createPaywall(context.getApplicationContext(), settings.getSettingForKey(PAYWALL_CONFIG));
        return Observable.just(new LoadingResult(TAG, elapsedMs, new LoadingResult.Applier() {
            @Override
            public void applyLoadingResult(AppLoadingActivity activity) {
                MLNSession session = MLNSession.getExistingInstance(activity);
                // The paywall is set before startSession, so the session starts with it in place.
                session.setPaywall(paywall);
                session.startSession(activity, slug, name);
            }
        }));
    }

    private static Paywall createPaywall(Context context, Optional<String> configJson) {
        if (!configJson.isPresent()) {
            // With no config there is no paywall, and this null is what session.setPaywall
            // receives.
            return null;
        }
        final PaywallConfig config = ChannelUtils.gson().fromJson(configJson.get(), PaywallConfig.class);
        // The folder and the preferences file are both named "paywall_" plus the app id, so each
        // app id gets its own paywall storage.
        final File folder = context.getDir("paywall_" + MobileLocalNews.getAppId(), Context.MODE_PRIVATE);
        // Only an auth value of exactly "token" picks the Piano service. Any other value,
        // including null when auth is missing, uses basic auth with loginUrl and
        // loginValidDurationDays.
        final AuthenticationService auth = "token".equals(config.auth)
                ? new PianoVxService(config.piano, folder, MobileLocalNews.getClock(), MobileLocalNews.getNetworkService().getClient())
                : new BasicAuthService(config.loginUrl, config.loginValidDurationDays, folder, MobileLocalNews.getClock(),
                        MobileLocalNews.getNetworkService().getClient());
        return new Paywall(config.enabled, config.meterLimit, config.meterDays, auth,
                context.getSharedPreferences("paywall_" + MobileLocalNews.getAppId(), Context.MODE_PRIVATE),
                MobileLocalNews.getClock());
    }
}
