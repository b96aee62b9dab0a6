/*
 * Holds the ad configuration and manager given at construction, plus two loaded ads that are set
 * later. Both ads start absent. Setters take an Optional and getters return the ad or null, so
 * callers must check for null before use.
 */
package com.obdaro.android.mln.app.injection;

import android.support.annotation.Nullable;

import com.google.common.base.Optional;
import com.obdaro.ads.config.AdConfiguration;
import com.obdaro.android.mln.ads.mediation.AdManager;
import com.obdaro.android.mln.ads.mediation.AdResponse;

/**
 * The app's ad configuration and the manager that mediates its placements, with the front
 * page's box ad and the app-open ad once they are loaded.
 */
public class AdModule {
    private final AdConfiguration config;
    private final AdManager manager;
    /**
     * Stays absent until setFrontPageNativeAd is called; passing absent clears it again.
     */
    private Optional<AdResponse.Stream> frontPageNativeAd = Optional.absent();
    private Optional<AdResponse.AppOpen> appOpenAd = Optional.absent();

    public AdModule(AdConfiguration config, AdManager manager) {
        this.config = config;
        this.manager = manager;
    }

    public AdConfiguration getConfig() {
        return config;
    }

    public AdManager getManager() {
        return manager;
    }

    @Nullable
    public AdResponse.Stream getFrontPageNativeAd() {
        return frontPageNativeAd.orNull();
    }

    public void setFrontPageNativeAd(Optional<AdResponse.Stream> ad) {
        this.frontPageNativeAd = ad;
    }

    @Nullable
    public AdResponse.AppOpen getAppOpenAd() {
        return appOpenAd.orNull();
    }

    public void setAppOpenAd(Optional<AdResponse.AppOpen> ad) {
        this.appOpenAd = ad;
    }
}
