package com.obdaro.android.tools.data;

import android.content.Context;

import java.io.File;

/**
 * Folders of the app's private cache.
 */
public enum CacheUtils {
    ;

    public static final String WEBVIEW = "webview";

    /**
     * The named folder of the app's internal cache, made when missing.
     */
    public static File getInternalCacheDir(Context context, String name) {
        final File dir = new File(context.getCacheDir(), name);
        // An existing folder skips mkdirs. If a plain file already has that name, mkdirs fails and
        // this throws.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Unable to create cache folder " + dir);
        }
        return dir;
    }
}
