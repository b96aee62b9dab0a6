/*
 * Builds the startup step that assembles the push module. It reads the live topic channels from
 * the content and builds a topic manager over the stored topic and user-topic repos, with a
 * TopicOrderingService only when PUSH_DOMAIN is set. It zips that manager with this install's
 * instance id token. From both it creates a weather channel manager, a PushService for the
 * registration URL, and a PushManager tying them to the stored push state. The applier installs
 * the module, then adds notification channels, passing whether WEATHER_CONFIG_OBJECT is set.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;

import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.push.ChannelRepos;
import com.obdaro.android.mln.push.InstanceIdObservable;
import com.obdaro.android.mln.push.PushUtils;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.PushManager;
import com.obdaro.mlndata.channels.managers.MutableUserChannelManager;
import com.obdaro.mlndata.channels.managers.TopicManagerBuilder;
import com.obdaro.mlndata.channels.topics.TopicChannel;
import com.obdaro.mlndata.channels.topics.TopicChannels;
import com.obdaro.mlndata.channels.topics.TopicOrderingService;
import com.obdaro.mlndata.channels.users.UserChannel;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.util.AppSettings;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.obdaro.mlndata.push.PushService;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

import rx.Observable;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * Startup loading step that sets up the push module: the app's push topics (its subcategories'
 * push info, ordered by the audience service when PUSH_DOMAIN names one), the weather channels,
 * the push service registration with this install's token, and whether app and device take
 * pushes. The user's subscriptions and the push state are kept in the ChannelRepos preferences.
 */
public class PushModuleLoader {
    public static final String TAG = "PushModuleLoader";

    private PushModuleLoader() {
    }

    public static Observable<LoadingResult> create(Context context, final SettingRetriever settings,
                                                   ContentWarden warden) {
        // Measured when create() runs, so the duration counts from building the step, not from
        // subscribing to it.
        final long elapsedMs = AppLoadingActivity.getElapsedMs();
        final Context appContext = context.getApplicationContext();
        final String appId = MobileLocalNews.getAppId();
        // The topics are read from the warden when create() runs, so they reflect the content
        // loaded at that moment.
        final List<TopicChannel> liveTopics = TopicChannels.fromContent(warden);
        // Null when PUSH_DOMAIN is unset; the builder then gets no ordering service.
        final TopicOrderingService orderingService = settings.getSettingForKey(AppSettings.PUSH_DOMAIN).isPresent()
                ? new TopicOrderingService.Impl(MobileLocalNews.getNetworkService(),
                        settings.getSettingForKey(AppSettings.PUSH_DOMAIN).get(), appId)
                : null;

        // Every repo below comes from this one ChannelRepos and is requested with the same app id.
        final ChannelRepos repos = new ChannelRepos(appId);
        // toObservable lets the built topic manager be zipped with the token stream.
        return TopicManagerBuilder.build(new TopicManagerBuilder.Config(
                        repos.topicRepo(appContext, appId), repos.userTopicRepo(appContext, appId),
                        liveTopics, orderingService))
                .toObservable()
                .zipWith(InstanceIdObservable.create(appContext,
                        settings.getSettingForKey(AppSettings.ANDROID_PUSH_PROJECT_ID).or("")),
                        new Func2<ChannelManager<TopicChannel>, Optional<String>, LoadingResult>() {
                    @Override
                    public LoadingResult call(ChannelManager<TopicChannel> topicManager, Optional<String> token) {
                        final MutableUserChannelManager<WeatherContentChannel> weatherManager =
                                new MutableUserChannelManager<>(repos.weatherRepo(appContext, appId),
                                        ImmutableList.<WeatherContentChannel>of(), ImmutableList.<UserChannel>of(), null);
                        // A missing PUSH_REGISTRATION_URL becomes an empty string, which also
                        // turns appSupportsPush off below.
                        final String registrationUrl = settings.getSettingForKey(AppSettings.PUSH_REGISTRATION_URL).or("");
                        final PushService pushService = new PushService(MobileLocalNews.getNetworkService(),
                                registrationUrl, appId, token.orNull());
                        final PushManager pushManager = new PushManager(topicManager, weatherManager, pushService,
                                repos.stateRepo(appContext, appId));
                        // Push counts as supported only with a non-empty URL and a
                        // PUSH_REGISTRATION_ENABLED that does not parse to false; an absent flag
                        // counts as true. A URL with no flag gives true, and a URL with a flag
                        // parsing to false gives false.
                        final boolean appSupportsPush = !registrationUrl.isEmpty()
                                && settings.getSettingForKey(AppSettings.PUSH_REGISTRATION_ENABLED,
                                        RxDataUtils.STRING_AS_BOOLEAN).or(true);
                        // Device support is checked once here with PushUtils.checkPlayServices.
                        // The app name may be null when APP_NAME_KEY is unset.
                        final PushModule module = new PushModule(pushManager, appSupportsPush,
                                PushUtils.checkPlayServices(appContext),
                                settings.getSettingForKey(AppSettings.APP_NAME_KEY).orNull());
                        return new LoadingResult(TAG, elapsedMs, new LoadingResult.Applier() {
                            @Override
                            public void applyLoadingResult(AppLoadingActivity activity) {
                                activity.applyPushModule(module);
                                PushModule.addNotificationChannels(activity,
                                        settings.getSettingForKey(AppSettings.WEATHER_CONFIG_OBJECT).isPresent());
                            }
                        });
                    }
                }).subscribeOn(Schedulers.io());
    }
}
