/*
 * An enum with no constants that serves only as a holder for static view helpers. The margin
 * getters read the view's layout params and return 0 when those are not MarginLayoutParams.
 * clampToSpec fits a wanted size to a parent's MeasureSpec.
 */
package com.ixrotor.android.mln.views.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;

public enum MeasureUtils {
    /**
     * The empty constant list leaves no instances, so only the static methods are usable.
     */
    ;

    /*
     * Layout
     */

    public static int getMarginWidth(@NonNull View view) {
        MarginLayoutParams layoutParams = getMarginLayoutParams(view);
        // Adds both horizontal margins; for example, left 8 and right 12 give 20, and plain
        // LayoutParams give 0.
        return (null != layoutParams ? layoutParams.leftMargin + layoutParams.rightMargin : 0);
    }

    public static int getMarginHeight(@NonNull View view) {
        MarginLayoutParams layoutParams = getMarginLayoutParams(view);
        return (null != layoutParams ? layoutParams.topMargin + layoutParams.bottomMargin : 0);
    }

    public static int getMarginLeft(@NonNull View view) {
        MarginLayoutParams layoutParams = getMarginLayoutParams(view);
        return (null != layoutParams ? layoutParams.leftMargin : 0);
    }

    public static int getMarginTop(@NonNull View view) {
        MarginLayoutParams layoutParams = getMarginLayoutParams(view);
        return (null != layoutParams ? layoutParams.topMargin : 0);
    }

    public static int getMarginRight(@NonNull View view) {
        MarginLayoutParams layoutParams = getMarginLayoutParams(view);
        return (null != layoutParams ? layoutParams.rightMargin : 0);
    }

    public static int getMarginBottom(@NonNull View view) {
        MarginLayoutParams layoutParams = getMarginLayoutParams(view);
        return (null != layoutParams ? layoutParams.bottomMargin : 0);
    }

    @Nullable
    public static MarginLayoutParams getMarginLayoutParams(@NonNull View view) {
        MarginLayoutParams marginLayoutParams = null;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Returns null both when the view has no layout params yet and when its params are a plain
        // LayoutParams without margins.
        if (null != layoutParams && layoutParams instanceof MarginLayoutParams) {
            marginLayoutParams = (MarginLayoutParams) layoutParams;
        }

        return marginLayoutParams;
    }

    /*
     * Measure
     */

    public static int clampToSpec(int size, int measureSpec) {
        int result = size;
        int mode = MeasureSpec.getMode(measureSpec);
        int measureSize = MeasureSpec.getSize(measureSpec);

        // EXACTLY returns the spec size whatever was asked. AT_MOST caps the size, so 300 against
        // AT_MOST 200 gives 200, while 150 stays 150. UNSPECIFIED matches no case and keeps the
        // requested size.
        switch (mode) {
            case MeasureSpec.EXACTLY:
                result = measureSize;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(size, measureSize);
                break;
        }

        return result;
    }
}
