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
import rx.functions.Func1;

import timber.log.Timber;

/**
 * Startup loading step that asks for the front page's native ad, so the home screen can show it
 * at once; no ad, a failure or a slow answer leaves the front page without one.
 */
public class AdRequestLoader {
    public static final String TAG = "AdRequestLoader";
    private static final int TIMEOUT_SECONDS = 5;

    private AdRequestLoader() {
    }

    public static Observable<LoadingResult> create(final Context context, @Nullable Location location,
                                                   final AdModule adModule) {
        final long elapsedMs = AppLoadingActivity.getElapsedMs();
        final AdTargeting targeting = location != null ? AdTargeting.frontpage(location) : AdTargeting.FRONTPAGE;
        return Observable.defer(new rx.functions.Func0<Observable<AdResponse.Stream>>() {
                    @Override
                    public Observable<AdResponse.Stream> call() {
                        return adModule.getManager().createStreamMediator(ContextId.FRONT_PAGE, targeting).request(context);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .first()
                .timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .map(new Func1<AdResponse.Stream, Optional<AdResponse.Stream>>() {
                    @Override
                    public Optional<AdResponse.Stream> call(AdResponse.Stream ad) {
                        return Optional.of(ad);
                    }
                })
                .onErrorReturn(new Func1<Throwable, Optional<AdResponse.Stream>>() {
                    @Override
                    public Optional<AdResponse.Stream> call(Throwable throwable) {
                        Timber.w(throwable, "No front page ad");
                        return Optional.absent();
                    }
                })
                .map(new Func1<Optional<AdResponse.Stream>, LoadingResult>() {
                    @Override
                    public LoadingResult call(final Optional<AdResponse.Stream> ad) {
                        return new LoadingResult(TAG, elapsedMs, new LoadingResult.Applier() {
                            @Override
                            public void applyLoadingResult(AppLoadingActivity activity) {
                                adModule.setFrontPageNativeAd(ad);
                            }
                        });
                    }
                });
    }
}
