package com.obdaro.android.mln.content.data;

import android.support.annotation.DrawableRes;

import com.google.gson.annotations.SerializedName;
import com.obdaro.android.mln.R;

/**
 * The kind of a push alert: it picks the notification's icons, its notification group (one id per
 * type) and the key the alert is filed under.
 */
public enum PushType {
    /**
     * Each SerializedName equals its key, so the string Gson reads is the one the alert is filed
     * under.
     */
    @SerializedName("news")
    NEWS("news", R.drawable.ic_push_news, R.drawable.ic_push_news_stack, 1001),
    @SerializedName("weather")
    WEATHER("weather", R.drawable.ic_push_weather, R.drawable.ic_push_weather_stack, 1002),
    @SerializedName("other")
    OTHER("other", R.drawable.ic_push_other, R.drawable.ic_push_other_stack, 1003);

    public final String key;
    @DrawableRes public final int icon;
    @DrawableRes public final int stackIcon;
    /**
     * Each type's id must stay unique. All alerts of one type share it.
     */
    public final int notificationId;

    PushType(String key, @DrawableRes int icon, @DrawableRes int stackIcon, int notificationId) {
        this.key = key;
        this.icon = icon;
        this.stackIcon = stackIcon;
        this.notificationId = notificationId;
    }
}
