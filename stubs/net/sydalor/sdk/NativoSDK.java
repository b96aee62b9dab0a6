/*
 * Stand-in for the missing entry class of the native-ad SDK copy in net.sydalor.sdk (an ad
 * service that can't be had here): its logging switches and an ad request that finds no ad
 * server and always answers with a failure.
 */
package net.sydalor.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class NativoSDK {
    private static final String TAG = "NativoSDK";
    private static boolean devLogs;
    private static boolean testAds;

    public interface AdListener {
        void onAdsLoaded(List<NativoAdData> ads);

        void onAdsFailed(String reason);
    }

    public static void enableDevLogs(boolean enable) {
        devLogs = enable;
    }

    public static boolean isDevLogsEnabled() {
        return devLogs;
    }

    public static void enableTestAdvertisements(boolean enable) {
        testAds = enable;
    }

    /**
     * Asks for the ads of a section page; with no ad server here the listener is told it failed.
     */
    public static void requestAds(final String sectionUrl, final AdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdsFailed("No ad server for " + sectionUrl);
            }
        });
    }

    static void logDebug(String message) {
        if (devLogs) {
            Log.d(TAG, message);
        }
    }

    static void logError(String message) {
        Log.e(TAG, message);
    }

    static void logException(Exception e) {
        Log.e(TAG, "Exception", e);
    }
}
