package com.obdaro.android.mln.application.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obdaro.android.mln.application.MobileLocalNews;

import java.util.UUID;
import java.util.concurrent.Callable;

import rx.Single;
import rx.schedulers.Schedulers;

/**
 * The id the app reports for this user to ad services.
 */
public enum UserID {
    /**
     * No constants: the enum cannot be instantiated and only holds static methods.
     */
    ;

    private static final String PREF_USER_ID = "UserID.ID";

    /**
     * The device's advertising id when asked for and available (unless the user limited ad
     * tracking), otherwise an id made once for this install and kept.
     */
    public static Single<String> resolveId(final Context context, final boolean useAdvertisingId) {
        final Context appContext = context.getApplicationContext();
        // Runs on io because getAdvertisingIdInfo blocks and must not be called on the main
        // thread.
        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                if (useAdvertisingId) {
                    try {
                        final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                        if (info != null && !info.isLimitAdTrackingEnabled() && info.getId() != null) {
                            return info.getId();
                        }
                    } catch (Exception ignored) {
                        // no advertising id on this device
                    }
                }
                return getInstallId(appContext);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Synchronized so that two first calls at once don't each make and store a different id.
     */
    private static synchronized String getInstallId(Context context) {
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        String id = prefs.getString(PREF_USER_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // Only written when absent, so the id stays the same for the life of the install's
            // preferences.
            prefs.edit().putString(PREF_USER_ID, id).apply();
        }
        return id;
    }
}
