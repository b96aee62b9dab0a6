/*
 * Builds the startup step that requests a front page stream ad and an app-open ad, both targeted
 * at the device's location when one is given. Each request goes through optional(), which keeps
 * the first ad, stops waiting after five seconds, and turns any error or timeout into an absent
 * value after logging a warning. Because of that, this step does not end in an error when an ad
 * request fails. The two results are zipped into one LoadingResult whose applier hands both
 * Optionals to the AdModule.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.location.Location;
import android.support.annotation.Nullable;

import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.android.mln.ads.mediation.AdResponse;
import com.obdaro.android.mln.ads.mediation.AdTargeting;
import com.obdaro.android.mln.app.injection.AdModule;
import com.google.common.base.Optional;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;

import timber.log.Timber;

/**
 * Startup loading step that asks for the front page's native ad and the app-open ad, so the home
 * screen can show them at once; no ad, a failure or a slow answer leaves it without one.
 */
public class AdRequestLoader {
    public static final String TAG = "AdRequestLoader";
    /**
     * Each request gets its own five second limit, counted from when it is subscribed.
     */
    private static final int TIMEOUT_SECONDS = 5;

    private AdRequestLoader() {
    }

    public static Observable<LoadingResult> create(final Context context, @Nullable Location location,
                                                   final AdModule adModule) {
        final long elapsedMs = AppLoadingActivity.getElapsedMs();
        // Without a location the fixed FRONTPAGE targeting is used; with one, frontpage(location)
        // builds targeting from it. Both requests share this value.
        final AdTargeting targeting = location != null ? AdTargeting.frontpage(location) : AdTargeting.FRONTPAGE;
        // defer delays creating the mediator until subscription, so that happens on the main
        // thread that optional() subscribes on, not on the caller's thread.
        final Observable<Optional<AdResponse.AppOpen>> appOpenAd = optional(Observable.defer(new Func0<Observable<AdResponse.AppOpen>>() {
                    @Override
                    public Observable<AdResponse.AppOpen> call() {
                        return adModule.getManager().createAppOpenMediator(ContextId.APP_OPEN, targeting).request(context);
                    }
                }), "No app-open ad");
        return optional(Observable.defer(new Func0<Observable<AdResponse.Stream>>() {
                    @Override
                    public Observable<AdResponse.Stream> call() {
                        return adModule.getManager().createStreamMediator(ContextId.FRONT_PAGE, targeting).request(context);
                    }
                }), "No front page ad")
                .zipWith(appOpenAd, new Func2<Optional<AdResponse.Stream>, Optional<AdResponse.AppOpen>, LoadingResult>() {
                    @Override
                    public LoadingResult call(final Optional<AdResponse.Stream> ad, final Optional<AdResponse.AppOpen> appOpen) {
                        return new LoadingResult(TAG, elapsedMs, new LoadingResult.Applier() {
                            @Override
                            public void applyLoadingResult(AppLoadingActivity activity) {
                                // Both values are passed as Optionals, so the module receives
                                // absent for a request that produced no ad.
                                adModule.setFrontPageNativeAd(ad);
                                adModule.setAppOpenAd(appOpen);
                            }
                        });
                    }
                });
    }

    /**
     * The first ad of the request, absent when it fails or is slow.
     */
    private static <T> Observable<Optional<T>> optional(Observable<T> request, final String noAd) {
        // first() takes one ad and unsubscribes. If the request completes with no ad, first()
        // raises NoSuchElementException; if no ad arrives within TIMEOUT_SECONDS, timeout raises
        // TimeoutException. onErrorReturn maps both, like any other failure, to absent.
        return request.subscribeOn(AndroidSchedulers.mainThread())
                .first()
                .timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .map(new Func1<T, Optional<T>>() {
                    @Override
                    public Optional<T> call(T ad) {
                        return Optional.of(ad);
                    }
                })
                .onErrorReturn(new Func1<Throwable, Optional<T>>() {
                    @Override
                    public Optional<T> call(Throwable throwable) {
                        // The noAd text, such as "No front page ad", shows in the log which
                        // request fell back.
                        Timber.w(throwable, noAd);
                        return Optional.absent();
                    }
                });
    }
}
