package com.obdaro.android.tools.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obdaro.android.mln.BuildConfig;

/**
 * Shared data helpers.
 */
public enum DataUtils {
    ;

    /**
     * Lenient, so JSON that strict parsing rejects is still read.
     */
    private static final Gson GSON = new GsonBuilder().setLenient().create();

    public static Gson gson() {
        return GSON;
    }

    /**
     * Compares a dotted version such as "4.32" or "v4.32.0.4" with this build's version, number by
     * number (a leading "v" is ignored and missing numbers count as 0): negative when the version
     * is older, 0 when equal, positive when newer.
     */
    public static int compareToCurrentAppVersion(String version) {
        return compareVersions(version, BuildConfig.VERSION_NAME);
    }

    static int compareVersions(String first, String second) {
        final String[] a = first.trim().replaceFirst("^[vV]", "").split("\\.");
        final String[] b = second.trim().replaceFirst("^[vV]", "").split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            final int x = i < a.length ? parse(a[i]) : 0;
            final int y = i < b.length ? parse(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parse(String number) {
        try {
            return Integer.parseInt(number.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
