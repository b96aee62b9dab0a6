/*
 * Sets up logging, the shared HTTP client, the content source and the image loader when the
 * process starts. It then holds, as a process-wide singleton, what the loading steps hand it: the
 * content warden, the modules, the article template, the tint and the location. Setters are
 * instance methods. Static getters reach the instance through get() and fail with a message when
 * the instance or the value they need is missing. The chosen app id and the ad segment id are kept
 * in shared preferences, so they survive restarts.
 */
package com.obdaro.android.mln.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;

import com.google.common.base.Preconditions;
import com.ixrotor.android.mln.content.Content;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.articles.web.ArticleTemplate;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;
import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.sentry.SenTree;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.time.Clock;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

import okhttp3.OkHttpClient;
import rx.Observable;
import timber.log.Timber;

/**
 * The application, and the locator of what the loading screen sets up for the screens: the app's
 * content and settings, its modules, location and tint.
 */
public class MobileLocalNews extends Application {
    public static final String SHARED_PREFS_NAME = "MobileLocalNews";

    private static final String PREF_APP_ID = "MobileLocalNews.APP_ID";
    private static final String PREF_SEGMENT_ID = "MobileLocalNews.SEGMENT_ID";

    /**
     * Set in onCreate. Every static getter except isLoadingComplete reads through get(), which
     * fails while this is still null.
     */
    private static MobileLocalNews instance;

    private final Clock clock = new Clock();
    private OkNetwork network;
    private Content content;
    @Nullable private ContentWarden warden;
    /**
     * A dark grey default that stays until setAppThemeTint replaces it.
     */
    private AppThemeTinter appThemeTinter = new AppThemeTinter(Color.DKGRAY, false);
    @Nullable private Location detectedLocation;
    @Nullable private WeatherModule weatherModule;
    @Nullable private PushModule pushModule;
    @Nullable private AdModule adModule;
    @Nullable private ArticleTemplate articleTemplate;
    private boolean loadingComplete;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Trees are planted only when none exist, so trees planted earlier are not doubled.
        if (Timber.treeCount() == 0) {
            if (BuildConfig.DEBUG) {
                Timber.plant(new Timber.DebugTree());
            }
            // what is logged above debug becomes the breadcrumbs of a crash report
            Timber.plant(new SenTree());
        }
        // One client, with a 15 second connect timeout and a 30 second read timeout, serves the
        // content requests and the image downloads.
        network = new OkNetwork(new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build());
        content = new Content(network, ContentWarden.AppType.ANDROID);
        registerActivityLifecycleCallbacks(MLNSession.getExistingInstance(this));
        // setSingletonInstance throws IllegalStateException once a singleton exists. That case is
        // caught and logged, and the existing instance is kept.
        try {
            // images are fetched through the app's network client, as its other requests are
            Picasso.setSingletonInstance(new Picasso.Builder(this).downloader(new OkHttp3Downloader(network.getClient())).build());
        } catch (IllegalStateException alreadySet) {
            Timber.v("Picasso was already set up");
        }
    }

    public static MobileLocalNews getInstance(Context context) {
        // A plain cast of the application context, so it holds only while this class is the
        // application.
        return (MobileLocalNews) context.getApplicationContext();
    }

    private static MobileLocalNews get() {
        return Preconditions.checkNotNull(instance, "MobileLocalNews has not been created");
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The app being shown: the one chosen by setAppId, else the build's own.
     */
    public static String getAppId() {
        // Falls back to the build's id when nothing is stored. Storing null removes the key, so
        // setAppId(null) also leads here.
        return getSharedPreferences(get()).getString(PREF_APP_ID, BuildConfig.APP_ID);
    }

    /**
     * Chooses the app to load next; null goes back to the build's own.
     */
    public void setAppId(@Nullable String appId) {
        getSharedPreferences(this).edit().putString(PREF_APP_ID, appId).apply();
        // The flag drops at once while the preference write is applied in the background, so
        // isLoadingComplete returns false until setLoadingComplete runs again.
        loadingComplete = false;
    }

    /**
     * Loads the settings and categories of the current app.
     */
    public Observable<ContentWarden> updateAppSettings() {
        // The app id is set on the content source before its warden observable is taken, so the
        // load uses the newly chosen app.
        content.setAppId(getAppId());
        return content.getWardenObservable();
    }

    public void setAppContent(ContentWarden warden) {
        this.warden = warden;
    }

    private static ContentWarden warden() {
        // One warden serves as both the setting retriever and the content retriever.
        return Preconditions.checkNotNull(get().warden, "App content has not been loaded");
    }

    public static SettingRetriever getSettingRetriever() {
        return warden();
    }

    public static ContentRetriever getContentRetriever() {
        return warden();
    }

    public static OkNetwork getNetworkService() {
        return get().network;
    }

    public static Clock getClock() {
        return get().clock;
    }

    public static AppThemeTinter getAppThemeTinter() {
        return get().appThemeTinter;
    }

    public void setAppThemeTint(AppThemeTinter tinter) {
        this.appThemeTinter = tinter;
    }

    @Nullable
    public static Location getDetectedLocation() {
        return get().detectedLocation;
    }

    public void setDetectedLocation(@Nullable Location location) {
        this.detectedLocation = location;
    }

    public static WeatherModule getWeatherModule() {
        return Preconditions.checkNotNull(get().weatherModule, "Weather module has not been loaded");
    }

    public void setWeatherModule(WeatherModule weatherModule) {
        this.weatherModule = weatherModule;
    }

    public static PushModule getPushModule() {
        return Preconditions.checkNotNull(get().pushModule, "Push module has not been loaded");
    }

    public void setPushModule(PushModule pushModule) {
        this.pushModule = pushModule;
    }

    public static AdModule getAdModule() {
        return Preconditions.checkNotNull(get().adModule, "Ad module has not been loaded");
    }

    public void setAdModule(AdModule adModule) {
        this.adModule = adModule;
    }

    public static ArticleTemplate getArticleTemplate() {
        return Preconditions.checkNotNull(get().articleTemplate, "Article template has not been loaded");
    }

    public void setArticleTemplate(ArticleTemplate articleTemplate) {
        this.articleTemplate = articleTemplate;
    }

    public static boolean isLoadingComplete() {
        // Returns false, rather than failing, before the application has been created.
        return instance != null && instance.loadingComplete;
    }

    public void setLoadingComplete() {
        loadingComplete = true;
    }

    /**
     * A number from 0 to 99 drawn once for this install, for ad segments.
     */
    public static int getStableSegmentId() {
        final SharedPreferences prefs = getSharedPreferences(get());
        // -1 marks that no id is stored. The first call draws 0 to 99, for example 42, stores it,
        // and later calls read 42 back.
        int id = prefs.getInt(PREF_SEGMENT_ID, -1);
        if (id < 0) {
            id = new Random().nextInt(100);
            prefs.edit().putInt(PREF_SEGMENT_ID, id).apply();
        }
        return id;
    }
}
