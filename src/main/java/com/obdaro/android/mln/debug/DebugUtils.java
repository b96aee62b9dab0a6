/*
 * Builds, as a StringBuilder, the debug facts as lines of the form "Label: value". The lines give
 * the app id, version name, device maker, model and Android release, and the session id, each
 * ending in a newline. A push line follows only once app loading is complete.
 */
package com.obdaro.android.mln.debug;

import android.content.Context;
import android.os.Build;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;

/**
 * The facts a support request needs: app, version, device, session and push state.
 */
public enum DebugUtils {
    /**
     * With no constants the enum can't be instantiated and serves only to hold the static method.
     */
    ;

    public static StringBuilder getDebugTextBlob(Context context) {
        final StringBuilder text = new StringBuilder();
        text.append("App: ").append(MobileLocalNews.getAppId()).append('\n');
        text.append("Version: ").append(BuildConfig.VERSION_NAME).append('\n');
        text.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" (Android ").append(Build.VERSION.RELEASE).append(")\n");
        text.append("Session: ").append(MLNSession.getExistingInstance(context).getSessionId()).append('\n');
        // Before loading completes the text has four lines; afterwards a fifth gives whether push
        // is enabled.
        if (MobileLocalNews.isLoadingComplete()) {
            text.append("Push enabled: ")
                    .append(MobileLocalNews.getPushModule().getPushManager().isPushEnabled()).append('\n');
        }
        return text;
    }
}
