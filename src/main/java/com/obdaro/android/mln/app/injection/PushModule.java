package com.obdaro.android.mln.app.injection;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.common.collect.ImmutableList;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicData;
import com.obdaro.android.mln.content.data.PushMessage;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.PushManager;
import com.obdaro.mlndata.channels.topics.TopicChannel;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * The app's push parts: the manager of its topic and weather subscriptions, whether the app and
 * the device take pushes, and the stream of alerts that arrive while the app runs.
 */
public class PushModule {
    private final PushManager pushManager;
    private final boolean appSupportsPush;
    private final boolean deviceSupportsPush;
    @Nullable private final String mainTopicName;
    private final PublishSubject<PushMessage> notifications = PublishSubject.create();

    public PushModule(PushManager pushManager, boolean appSupportsPush, boolean deviceSupportsPush, @Nullable String mainTopicName) {
        this.pushManager = pushManager;
        this.appSupportsPush = appSupportsPush;
        this.deviceSupportsPush = deviceSupportsPush;
        this.mainTopicName = mainTopicName;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public boolean doesAppSupportPush() {
        return appSupportsPush;
    }

    public boolean doesDeviceSupportPush() {
        return deviceSupportsPush;
    }

    /** the alerts received while the app runs */
    public Observable<PushMessage> getNotificationObservable() {
        return notifications.asObservable();
    }

    public void onNewAlert(PushMessage message) {
        notifications.onNext(message);
    }

    /**
     * The push topics in display order, led by the app's main topic when asked for and the app
     * names one.
     */
    public List<PushTopicData> getTopicList(boolean includeMainTopic) {
        final ImmutableList.Builder<PushTopicData> topics = ImmutableList.builder();
        if (includeMainTopic && mainTopicName != null) {
            topics.add(PushTopicData.getDefaultTopic(mainTopicName));
        }
        for (ChannelManager.UserSubscription<TopicChannel> subscription : pushManager.topicManager.getAllSubscriptions()) {
            topics.add(PushTopicData.newInstance(subscription.channel));
        }
        return topics.build();
    }

    /** the weather channels the user keeps, as push topics */
    public List<PushTopicData> getWeatherChannelList() {
        final ImmutableList.Builder<PushTopicData> channels = ImmutableList.builder();
        for (ChannelManager.UserSubscription<WeatherContentChannel> subscription : pushManager.weatherManager.getAllSubscriptions()) {
            channels.add(PushTopicData.newInstance(subscription.channel));
        }
        return channels.build();
    }

    /** the ids of the topics the user is subscribed to */
    public List<String> getContentTopics() {
        final ImmutableList.Builder<String> ids = ImmutableList.builder();
        for (ChannelManager.UserSubscription<TopicChannel> subscription : pushManager.topicManager.getAllSubscriptions()) {
            if (subscription.isSubscribed) {
                ids.add(subscription.channel.getId());
            }
        }
        return ids.build();
    }

    public static boolean canCustomizeTopics(PushModule module) {
        return module.doesAppSupportPush() && !module.pushManager.topicManager.getAllSubscriptions().isEmpty();
    }

    public static boolean canCustomizeWeather(WeatherModule module) {
        return module.isWeatherAlertsEnabled();
    }

    public static boolean canCustomizeAlerts(PushModule pushModule, WeatherModule weatherModule) {
        return canCustomizeTopics(pushModule) || (pushModule.doesAppSupportPush() && canCustomizeWeather(weatherModule));
    }

    /**
     * Makes the system notification channel of news alerts and, when asked, of weather alerts
     * (Android O and later).
     */
    public static void addNotificationChannels(Context context, boolean includeWeather) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(context.getString(R.string.alert_notification_channel_id),
                context.getString(R.string.alert_notification_channel_name), NotificationManager.IMPORTANCE_HIGH));
        if (includeWeather) {
            manager.createNotificationChannel(new NotificationChannel(context.getString(R.string.wx_notification_channel_id),
                    context.getString(R.string.wx_notification_channel_name), NotificationManager.IMPORTANCE_HIGH));
        }
    }
}
