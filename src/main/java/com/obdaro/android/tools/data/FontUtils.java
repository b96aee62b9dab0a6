/*
 * Applies one of two system sans-serif faces to a text view. Each call builds the typeface from
 * the enum's family name and style through Typeface.create.
 */
package com.obdaro.android.tools.data;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * The app's text faces.
 */
public enum FontUtils {
    /**
     * An enum with no constants cannot be instantiated, so only its static members are used.
     */
    ;

    public enum InternalFont {
        ROBOTO_MEDIUM("sans-serif-medium", Typeface.NORMAL),
        ROBOTO_REGULAR("sans-serif", Typeface.NORMAL);

        final String family;
        final int style;

        InternalFont(String family, int style) {
            this.family = family;
            this.style = style;
        }
    }

    public static void setTypeface(TextView view, InternalFont font) {
        view.setTypeface(Typeface.create(font.family, font.style));
    }
}
