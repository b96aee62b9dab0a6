/*
 * Sends a GET to a tracking endpoint before an ad click is handled, carrying the click URL, the
 * browser expected to open it, the OS version and SDK details as request headers.
 * performPreClickCallAsync starts a new thread for each call, and that thread runs
 * performPreClickCall, so the caller never waits on the network. Nothing is returned, and any URL
 * or I/O failure is logged and dropped.
 */
package com.cyratra.android.utils;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class RequestUtil {
    private static final String TAG = RequestUtil.class.getSimpleName();

    /**
     * Each call starts its own thread outside any pool, and callers get no result or completion
     * signal.
     */
    public static void performPreClickCallAsync(final Context applicationContext, final String publisherId, final String clickUrl, final String sdkType) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                performPreClickCall(applicationContext, publisherId, clickUrl, sdkType);
            }
        }).start();
    }

    private static void performPreClickCall(final Context context, final String publisherId, final String clickUrl, final String sdkType) {
        final String urlPattern = "https://tracking.adserver.example/mobile/%1$s/click/pre-click";
        // The publisher ID is placed into the pattern's single placeholder as given, with no
        // escaping.
        final String url = String.format(urlPattern, publisherId);

        String browserName = SdkDetailsHelper.getDefaultBrowser(context);
        // The expected-browser header holds the default browser name, with " (Custom tab)"
        // appended when custom tabs are supported.
        browserName += OnClickHelper.areChromeCustomTabsSupported(context) ? " (Custom tab)" : "";

        HttpsURLConnection urlConnection = null;
        try {
            URL urlObject = new URL(url);
            urlConnection = (HttpsURLConnection) urlObject.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("cache-control", "no-cache");
            urlConnection.setRequestProperty("x-tracking-click-url", clickUrl);
            urlConnection.setRequestProperty("x-tracking-expected-post-click-browser", browserName);
            urlConnection.setRequestProperty("x-tracking-os", "Android");
            urlConnection.setRequestProperty("x-tracking-os-version", Build.VERSION.RELEASE);
            urlConnection.setRequestProperty("x-tracking-sdk-type", sdkType);
            urlConnection.setRequestProperty("x-tracking-sdk-version", "2.0.21");

            // Reading the response code sends the request. The code and body are ignored, and
            // failures are only logged.
            urlConnection.connect();
            urlConnection.getResponseCode();
        } catch (MalformedURLException e) {
            Logger.e(TAG, "performPreClickCallAsync: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Logger.e(TAG, "performPreClickCallAsync: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // disconnect runs whether or not the request succeeded, and is skipped only when
            // openConnection was never reached.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
