/*
 * Builds the app's tint settings. Only test builds read a JSON override from settings; otherwise
 * the caller's defaults are used. The override holds a color string and an inverted flag. The
 * defaults also apply when the setting is unset or parsing yields nothing.
 */
package com.obdaro.android.mln.application.loading;

import android.graphics.Color;
import android.support.annotation.ColorInt;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.content.SettingRetriever;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;

public class AppThemeParser {
    private static class ThemeData {
        @Expose
        String color;
        @Expose
        boolean inverted;
    }


    public static AppThemeTinter fromSettings(final SettingRetriever settingRetriever, @ColorInt int defaultColor, boolean defaultInverted) {
        AppThemeTinter themeTinter = null;
        if (BuildConfig.TEST_MODE) {
            Optional<String> optionalSetting = settingRetriever.getSettingForKey("IN_APP_UI_TINT_COLOR");
            String appThemeColor = optionalSetting.orNull();
            // A null or empty setting skips parsing. Malformed JSON or an unparsable color string
            // is not caught here, so the error reaches the caller.
            if (!Strings.isNullOrEmpty(appThemeColor)) {
                ThemeData colorWrapper = DataUtils.gson().fromJson(appThemeColor, ThemeData.class);
                if (colorWrapper != null) {
                    themeTinter = new AppThemeTinter(Color.parseColor(colorWrapper.color), colorWrapper.inverted);
                }
            }
        }

        if (themeTinter == null) {
            themeTinter = new AppThemeTinter(defaultColor, defaultInverted);
        }

        return themeTinter;
    }
}
