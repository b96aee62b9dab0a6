/*
 * Maps a style string to a home layout style and creates the matching SelectorStyle
 * implementation.
 */
package com.obdaro.android.mln.app.ui.homescreen;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

public enum SelectorStyleType {
    TILES, POWER_STRIP, THE_HIGHLIGHTER, FEATURED_STORIES;

    @NonNull
    public static SelectorStyleType parseStyle(@Nullable String style) {
        // Null, "tiles" and any unrecognised string all yield TILES.
        SelectorStyleType defaultType = TILES;

        if (style != null) {
            // Locale.ROOT keeps lowercasing the same on every device locale, so "POWER_STRIP"
            // always matches.
            switch (style.toLowerCase(Locale.ROOT)) {
                case "power_strip":
                    defaultType = POWER_STRIP;
                    break;
                case "the_highlighter":
                    defaultType = THE_HIGHLIGHTER;
                    break;
                case "featured_stories":
                    defaultType = FEATURED_STORIES;
                    break;
            }
        }

        return defaultType;
    }

    @NonNull
    public static SelectorStyle createStyleForType(
            @NonNull SelectorStyleType styleType, boolean isTablet) {
        SelectorStyle style;
        switch (styleType) {
            case TILES:
                // The isTablet value becomes each style's wide-screen flag; PowerStripStyle takes
                // none.
                style = new TilesStyle(isTablet);
                break;
            case POWER_STRIP:
                style = new PowerStripStyle();
                break;
            case THE_HIGHLIGHTER:
                style = new HighlighterStyle(isTablet);
                break;
            case FEATURED_STORIES:
                style = new FeaturedStyle(isTablet);
                break;
            default:
                // Every current constant has a case, but this branch keeps style definitely
                // assigned for the compiler.
                throw new IllegalArgumentException("SelectorStyleType " + "not supported: " + styleType);
        }
        return style;
    }
}
