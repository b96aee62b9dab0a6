/*
 * Reads and writes small pieces of app state in a SharedPreferences instance that the caller
 * passes in, each under a fixed string key. Every getter returns a default when its key is absent.
 * Every setter writes through edit().apply(), so this process sees the new value at once while the
 * disk write runs in the background. The open count and the deferred channel set are
 * read-modify-write: they read the current value, change it and write the whole value back.
 */
package com.obdaro.android.mln.application;

import android.content.SharedPreferences;

import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's small stored values, each under its own key of the app's preferences.
 */
public enum Persistence {
    /**
     * The lone semicolon gives the enum no constants, so it only holds static methods and cannot
     * be instantiated.
     */
    ;

    /**
     * These strings identify the saved values. Changing one leaves the value saved under the old
     * key behind, and the getter falls back to its default.
     */
    private static final String KEY_AUTO_PLAY = "Persistence.AUTO_PLAY";
    private static final String KEY_APP_OPEN_COUNT = "Persistence.APP_OPEN_COUNT";
    private static final String KEY_SHOW_HOME_SCROLLER = "Persistence.SHOW_HOME_SCREEN_SCROLLER";
    private static final String KEY_ARTICLE_FONT_SIZE = "Persistence.ARTICLE_FONT_SIZE_INDEX";
    private static final String KEY_LAST_PUSH_SOUND = "Persistence.LAST_PUSH_SOUND";
    private static final String KEY_LAST_PUSH_UUID = "Persistence.LAST_PUSH_UUID";
    private static final String KEY_UNREGISTER_OLD_TOKEN = "Persistence.UNREGISTER_OLD_GCM_TOKEN";
    private static final String KEY_DEFERRED_UNREGISTERS = "Persistence.DEFERRED_UNREGISTERS";
    private static final String KEY_ONBOARDING_SHOWN = "Persistence.ONBOARDING_SHOWN";

    /** the article text size used until the reader picks one */
    public static final int DEFAULT_ARTICLE_FONT_SIZE_INDEX = 1;

    /** whether the older boolean autoplay setting is still stored */
    public static boolean autoPlayExists(SharedPreferences prefs) {
        // Stays true only while a value is stored, and removeAutoPlay makes it false. This lets
        // callers tell a stored setting from getAutoPlay's default.
        return prefs.contains(KEY_AUTO_PLAY);
    }

    public static Boolean getAutoPlay(SharedPreferences prefs) {
        // Defaults to true when nothing is stored, so a stored true and no value look the same
        // here.
        return prefs.getBoolean(KEY_AUTO_PLAY, true);
    }

    public static void removeAutoPlay(SharedPreferences prefs) {
        prefs.edit().remove(KEY_AUTO_PLAY).apply();
    }

    public static int getAppOpenCount(SharedPreferences prefs) {
        return prefs.getInt(KEY_APP_OPEN_COUNT, 0);
    }

    public static void incrementAppOpenCount(SharedPreferences prefs) {
        // Reads the count and writes it plus one. With nothing stored, the first call stores 0 + 1
        // = 1 and the next stores 2. A following getAppOpenCount sees the new count because
        // apply() updates memory at once.
        prefs.edit().putInt(KEY_APP_OPEN_COUNT, getAppOpenCount(prefs) + 1).apply();
    }

    /** the front page's topic strip shows until the reader hides it */
    public static boolean getShouldShowHomeScreenScroller(SharedPreferences prefs) {
        return prefs.getBoolean(KEY_SHOW_HOME_SCROLLER, true);
    }

    public static void setShouldShowHomeScreenScroller(SharedPreferences prefs, boolean show) {
        prefs.edit().putBoolean(KEY_SHOW_HOME_SCROLLER, show).apply();
    }

    public static int getArticleFontSizeIndex(SharedPreferences prefs) {
        // Falls back to DEFAULT_ARTICLE_FONT_SIZE_INDEX (1) until a value is set. The setter
        // stores the index as given, with no range check.
        return prefs.getInt(KEY_ARTICLE_FONT_SIZE, DEFAULT_ARTICLE_FONT_SIZE_INDEX);
    }

    public static void setArticleFontSizeIndex(SharedPreferences prefs, int index) {
        prefs.edit().putInt(KEY_ARTICLE_FONT_SIZE, index).apply();
    }

    /** when a push last made a sound, 0 when never */
    public static long getLastPushSound(SharedPreferences prefs) {
        // Returns the long passed to setLastPushSound, or 0 when none has been stored.
        return prefs.getLong(KEY_LAST_PUSH_SOUND, 0);
    }

    public static void setLastPushSound(SharedPreferences prefs, long time) {
        prefs.edit().putLong(KEY_LAST_PUSH_SOUND, time).apply();
    }

    public static String getLastHandledPushUuid(SharedPreferences prefs) {
        // Returns null until a uuid has been stored.
        return prefs.getString(KEY_LAST_PUSH_UUID, null);
    }

    public static void setLastHandledPushUuid(SharedPreferences prefs, String uuid) {
        prefs.edit().putString(KEY_LAST_PUSH_UUID, uuid).apply();
    }

    /** marks the device's old push token for unregistering at the next registration */
    public static void clearUnregisterOldGCMToken(SharedPreferences prefs) {
        prefs.edit().putBoolean(KEY_UNREGISTER_OLD_TOKEN, true).apply();
    }

    public static boolean shouldUnregisterOldGCMToken(SharedPreferences prefs) {
        // False when nothing is stored, so the flag is off until clearUnregisterOldGCMToken writes
        // true.
        return prefs.getBoolean(KEY_UNREGISTER_OLD_TOKEN, false);
    }

    /** keeps a channel to unsubscribe from at the next registration */
    public static void requestDeferredUnregister(SharedPreferences prefs, String channelId) {
        // The stored set is copied into a mutable HashSet because getDeferredUnregisters returns
        // an ImmutableSet. Adding a channel already present leaves the set as it was, so no
        // duplicates arise, and the whole set is then written back under one key.
        final Set<String> channels = new HashSet<>(getDeferredUnregisters(prefs));
        channels.add(channelId);
        prefs.edit().putStringSet(KEY_DEFERRED_UNREGISTERS, channels).apply();
    }

    public static Set<String> getDeferredUnregisters(SharedPreferences prefs) {
        // Copies the stored set into an ImmutableSet, so callers never hold the instance from
        // getStringSet, which Android says must not be modified. With nothing stored the result is
        // an empty set.
        return ImmutableSet.copyOf(prefs.getStringSet(KEY_DEFERRED_UNREGISTERS, ImmutableSet.<String>of()));
    }

    public static boolean wasOnboardingShown(SharedPreferences prefs) {
        return prefs.getBoolean(KEY_ONBOARDING_SHOWN, false);
    }

    public static void setOnboardingShown(SharedPreferences prefs) {
        // Only ever stores true; nothing here turns the flag back off.
        prefs.edit().putBoolean(KEY_ONBOARDING_SHOWN, true).apply();
    }
}
