/*
 * Checks on an IO thread whether an app update is available, as one app loading step, and reports
 * the outcome as a LoadingResult. The check is deferred, so it runs anew on each subscription.
 * When an update is available, the result carries an applier that later asks the loading activity
 * to request the update; otherwise the applier is null.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;

import com.obdaro.android.tools.data.UpdateUtils;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class AppUpdateCheckLoader implements Func0<Observable<LoadingResult>> {
    public static final String TAG = "AppUpdateCheckLoader";

    /**
     * Held weakly so a pending check does not keep the context alive. If the context has been
     * collected, call fails with a null-pointer error.
     */
    private final WeakReference<Context> wContext;

    private AppUpdateCheckLoader(Context context) {
        wContext = new WeakReference<Context>(context);
    }

    public static Observable<LoadingResult> create(Context context) {
        return Observable.defer(new AppUpdateCheckLoader(context)).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<LoadingResult> call() {
        long elapsedMs = AppLoadingActivity.getElapsedMs();
        Timber.d("Starting App update check at " + elapsedMs);

        Context context = wContext.get();
        Preconditions.checkNotNull(context, "Unable to check update status from null context");

        final UpdateUtils.UpdateVersionInfo info = UpdateUtils.getUpdateStatus(context);
        LoadingResult.Applier applier = null;
        if (info != null && UpdateUtils.UpdateStatus.UPDATE_AVAILABLE.equals(info.status)) {
            applier = new LoadingResult.Applier() {
                @Override
                public void applyLoadingResult(AppLoadingActivity context) {
                    context.requestAppUpdate(info);
                }
            };
        }

        return Observable.just(new LoadingResult(TAG, elapsedMs, applier));
    }
}
