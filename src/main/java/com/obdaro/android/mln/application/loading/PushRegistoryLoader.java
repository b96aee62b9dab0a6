/*
 * Waits until subscription, then reads the push module and, only when both app and device support
 * push, asks the push manager to resend pending updates. It always emits one LoadingResult with no
 * applier, which only marks the step as done.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.content.SettingRetriever;

import rx.Observable;
import rx.functions.Func0;

import timber.log.Timber;

/**
 * Startup loading step that sends the push service the subscription changes that did not reach it
 * before, when the app and the device take pushes.
 */
public class PushRegistoryLoader implements Func0<Observable<LoadingResult>> {
    public static final String TAG = "PushRegistoryLoader";

    private PushRegistoryLoader() {
    }

    public static Observable<LoadingResult> create(Context context, SharedPreferences prefs,
                                                   SettingRetriever settings) {
        // defer runs call() on each subscription, so MobileLocalNews.getPushModule() must return a
        // module by then; call() uses it with no null check.
        return Observable.defer(new PushRegistoryLoader());
    }

    @Override
    public Observable<LoadingResult> call() {
        long elapsedMs = AppLoadingActivity.getElapsedMs();
        PushModule pushModule = MobileLocalNews.getPushModule();
        if (pushModule.doesAppSupportPush() && pushModule.doesDeviceSupportPush()) {
            boolean resent = pushModule.getPushManager().resendPendingUpdates();
            Timber.d("Pending push updates %s", resent ? "resent" : "none");
        }
        return Observable.just(new LoadingResult(TAG, elapsedMs, null));
    }
}
