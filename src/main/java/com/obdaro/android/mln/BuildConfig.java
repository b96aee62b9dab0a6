package com.obdaro.android.mln;

/**
 * The build's constants for this app.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.obdaro.android.mln";
    public static final String VERSION_NAME = "v4.32.0.4";
    /** the app whose content this build shows */
    public static final String APP_ID = "3034";
    /** builds for testers get the debug menu and may switch apps */
    public static final boolean TEST_MODE = false;
    public static final boolean APP_TINT_INVERTED = false;
    public static final boolean HAS_SPONSORED_SPLASH = false;
    public static final boolean HAS_CUSTOM_PUSH_SOUND = false;
    /** used when the settings and the device give no location */
    public static final double DEFAULT_LATITUDE = 40.7128;
    public static final double DEFAULT_LONGITUDE = -74.0060;

    private BuildConfig() {
    }
}
