package com.obdaro.android.mln.application.loading;

import android.content.Context;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.util.AppSettings;

import rx.Observable;

/**
 * Startup loading step that starts the analytics session for the loaded app, named by its link id
 * and name.
 */
public class StartSessionLoader {
    public static final String TAG = "StartSessionLoader";

    private StartSessionLoader() {
    }

    public static Observable<LoadingResult> create(Context context) {
        final long elapsedMs = AppLoadingActivity.getElapsedMs();
        final SettingRetriever settings = MobileLocalNews.getSettingRetriever();
        final String slug = settings.getSettingForKey(AppSettings.LINK_ID_KEY).or(MobileLocalNews.getAppId());
        final String name = settings.getSettingForKey(AppSettings.APP_NAME_KEY).or(slug);
        return Observable.just(new LoadingResult(TAG, elapsedMs, new LoadingResult.Applier() {
            @Override
            public void applyLoadingResult(AppLoadingActivity activity) {
                MLNSession.getExistingInstance(activity).startSession(activity, slug, name);
            }
        }));
    }
}
