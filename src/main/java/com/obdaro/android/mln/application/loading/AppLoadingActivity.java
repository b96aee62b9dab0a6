/*
 * Runs the app's start-up sequence behind a splash screen, then either opens the app or shows a
 * retryable error dialog. Each resume restarts the chain: app settings load first, then a first
 * group of module loaders (location and weather, push, ads) runs in parallel, then a second group
 * of config loaders runs. Each LoadingResult is applied on the main thread as it arrives. A
 * timer-based watchdog, the Timber trace kept by BlackBoxTree and a static stopwatch follow every
 * attempt. Pausing cancels the work, and any failure or timeout fills the error dialog with the
 * collected trace.
 */
package com.obdaro.android.mln.application.loading;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.TesterLoginActivity;
import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.app.injection.AdModule;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.onboarding.utils.OutlineButton;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.application.location.ObservableLocationService;
import com.obdaro.android.mln.articles.web.ArticleTemplate;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.tools.data.UpdateUtils;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import rx.Completable;
import rx.Observable;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class AppLoadingActivity extends AppCompatActivity {
    public static final String TAG = AppLoadingActivity.class.getSimpleName();

    /**
     * Base timeout in seconds for the watchdog, doubled for each failed attempt by startWatchdog.
     */
    private static final int TIMEOUT_FACTOR = 60; // 1 minute
    /**
     * Result code set when the user backs out of this screen with no fragment back stack, instead
     * of RESULT_OK after a normal launch.
     */
    public static final int RC_USER_EXIT = 42; // When the user just want to kill the app, rather than launch it

    /**
     * Extra under which newIntent stores an intent to be started once loading succeeds.
     */
    private static final String EXTRA_REFERRING_INTENT = TAG + ".EXTRA_REFERRING_INTENT";
    public static final String MLN_SETTING_LOCATION_PROVIDER = "MLN-SETTINGS";

    /**
     * Prefix format for every progress line, for example elapsed 1234 and "Settings loaded" give
     * "[t+ 1234 ms] Settings loaded".
     */
    private static final String TS_FORMAT = "[t+%5d ms] %s";
    /**
     * Static, so getElapsedMs and the BlackBoxTree can read it without an instance. It is reset
     * and restarted at the start of each initialization attempt.
     */
    private static final Stopwatch loadingStopwatch = Stopwatch.createUnstarted();

    /**
     * Created lazily on the first error and set back to null on dismissal, so the next error
     * builds a fresh dialog.
     */
    private AppCompatDialog mErrorDialog = null;
    /**
     * Non-null while the update prompt is waiting for an answer. setLoadingActivityComplete checks
     * it to decide whether to launch right away.
     */
    @Nullable private AlertDialog updateDialog;
    /**
     * Planted in onCreate and uprooted in onDestroy. It keeps the INFO-and-above log lines of the
     * current attempt for the error dialog.
     */
    private BlackBoxTree blackBoxTree;
    private Subscription watchdogSubscription;

    /**
     * Created on each resume and unsubscribed and nulled on pause.
     */
    private CompositeSubscription initializationSubscriptions = null;
    /**
     * Holds the settings request and both loader phases of the current attempt. It is cleared on
     * pause, on error and at the start of each new attempt.
     */
    private CompositeSubscription loadingSubscriptions = null;

    @Nullable private ValueAnimator splashFadeAnimator;
    private Drawable splashIconDrawable;
    private Drawable splashShadowDrawable;
    @Nullable private Drawable sponsoredSplashDrawable;

    private View appBarView;
    private ProgressBar progressBarView;
    private Toolbar toolbar;
    /**
     * Absent when the screen was started without a referring intent. Otherwise launchApp starts
     * it.
     */
    private Optional<Intent> referIntentOptional;
    /**
     * Failures since onCreate. It raises the watchdog timeout exponentially and, from the third
     * failure, is used to show the report-issue button.
     */
    private int appErrorCount;
    /**
     * Posted with a one-second delay by fadeSplashIcon. It is removed whenever the watchdog starts
     * or stops, so the spinner appears only if loading is still running a second after the splash
     * fade.
     */
    private final Runnable showSpinnerRunnable = new Runnable() {
        @Override
        public void run() {
            showProgressSpinner();
        }
    };

    public static Intent newIntent(Context context) {
        return newIntent(context, null);
    }

    /**
     * Attaches referringIntent as an extra when non-null, so a plain newIntent(context) simply
     * opens the app's default flow after loading.
     */
    public static Intent newIntent(Context context,
                                   @Nullable Intent referringIntent) {
        Intent intent = new Intent(context, AppLoadingActivity.class);
        if (referringIntent != null) {
            intent.putExtra(EXTRA_REFERRING_INTENT, referringIntent);
        }
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The cast covers a missing extra too, because getParcelableExtra returns null, which
        // fromNullable turns into an absent Optional.
        referIntentOptional =
                Optional.fromNullable((Intent) intent.getParcelableExtra(EXTRA_REFERRING_INTENT));
        appErrorCount = 0;

        blackBoxTree = new BlackBoxTree();
        // Planted before any loading so the trace covers the whole start-up.
        Timber.plant(blackBoxTree);

        setContentView(R.layout.loading_page);

        appBarView = findViewById(R.id.appbar);
        progressBarView = (ProgressBar)findViewById(R.id.progressSpinner);

        // The layered splash is set as the window background. Its icon, shadow and optional
        // sponsored layers are kept so fadeSplashIcon can fade them separately.
        LayerDrawable splashDrawable = (LayerDrawable)ContextCompat.getDrawable(this,
                BuildConfig.HAS_SPONSORED_SPLASH
                ? R.drawable.app_open_sponsored_window_background
                : R.drawable.app_open_window_background);

        splashShadowDrawable = splashDrawable.findDrawableByLayerId(R.id.splashShadowLayer);
        splashIconDrawable = splashDrawable.findDrawableByLayerId(R.id.splashIconLayer);
        // May be null when the chosen layer drawable has no sponsored layer. The fade animation
        // checks for that.
        sponsoredSplashDrawable = splashDrawable.findDrawableByLayerId(R.id.splashSponsoredLayer);

        getWindow().setBackgroundDrawable(splashDrawable);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Clears any leftover error dialog so returning to the screen starts without it. onResume
        // then begins a new attempt.
        dismissErrorDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        initializationSubscriptions = new CompositeSubscription();

        // Runs on every resume, so coming back from the background restarts loading from the
        // beginning after onPause cancelled the previous attempt.
        startAppInitialization();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unsubscribing a CompositeSubscription makes it reject later additions, so it is dropped,
        // and onResume builds a new one.
        if (initializationSubscriptions != null) {
            initializationSubscriptions.unsubscribe();
            initializationSubscriptions = null;
        }

        // clear() cancels the settings request and any running loader phase. Nulling the field
        // lets showLoadingError and startAppInitialization see that nothing is pending.
        if (loadingSubscriptions != null) {
            loadingSubscriptions.clear();
            loadingSubscriptions = null;
        }

        stopWatchdog("Screen pause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (blackBoxTree != null) {
            Timber.uproot(blackBoxTree);
            blackBoxTree = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Only a back press that would leave this screen marks the result as a user exit. Popping
        // a fragment keeps the current result.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            setResult(RC_USER_EXIT);
        }

        super.onBackPressed();
    }

    /**
     * Returns -1 when the stopwatch is not running, which is the case before the first attempt
     * starts, so log lines from that time carry -1.
     */
    public static long getElapsedMs() {
        Stopwatch stopwatch = loadingStopwatch;
        if ((stopwatch != null) && (stopwatch.isRunning())) {
            return stopwatch.elapsed(TimeUnit.MILLISECONDS);
        }

        return -1;
    }

    /**
     * Emits either the detected location or a fallback built from the DEFAULT_LATITUDE and
     * DEFAULT_LONGITUDE settings. If those settings are absent or not numeric, the build-time
     * defaults are used. The fallback is built up front even when detection succeeds.
     */
    private Observable<Location> getLocation(SettingRetriever settings) {
        Observable<Location> fallbackLocationObservable = Observable.just(
                createDefaultLocation(settings.getSettingForKey("DEFAULT_LATITUDE", RxDataUtils.STRING_AS_DOUBLE),
                        settings.getSettingForKey("DEFAULT_LONGITUDE", RxDataUtils.STRING_AS_DOUBLE),
                        MLN_SETTING_LOCATION_PROVIDER));

        Observable<Location> resultObservable;
        // Detection is tried only when both fine and coarse location are granted. With either one
        // missing, the fallback is used directly.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            Timber.d("Attempting to detect location for app");

            ObservableLocationService locationService = new ObservableLocationService(this);
            // A detection error, including the 5-second limit passing, switches to the fallback,
            // so this stream does not fail for lack of a fix.
            resultObservable = locationService.getLocation(5, TimeUnit.SECONDS).onErrorResumeNext(fallbackLocationObservable);
        } else {
            Timber.d("Using default location because we don't have permission");
            resultObservable = fallbackLocationObservable;
        }

        return resultObservable;
    }

    /**
     * Progress text is only written to the log with its elapsed time, so it reaches the error
     * dialog's trace through BlackBoxTree.
     */
    private void setLoadingText(@StringRes int resource) {
        log(getElapsedMs(), getString(resource));
    }

    /**
     * Logs at INFO, which is the lowest level BlackBoxTree keeps, so every progress line shows up
     * in the error report.
     */
    private void log(long elapsedMs, String message) {
        Timber.i(TS_FORMAT,
                elapsedMs,
                message);
    }

    /**
     * Stops any earlier watchdog first, so only one timer is ever pending.
     */
    private void startWatchdog() {
        stopWatchdog("Reset due to watchdog start");

        // The timeout doubles per failure: 0 errors give 60 s, 1 gives 120 s, 2 give 240 s.
        // Retries get more time before being declared stuck.
        final int timeout = (int) (TIMEOUT_FACTOR * Math.pow(2, appErrorCount));
        Timber.d("Setting watchdog with timeout of %d (error count is %d)", Integer.valueOf(timeout),
                Integer.valueOf(appErrorCount));
        // The timer result is moved to the main thread because showLoadingError touches views and
        // dialogs.
        watchdogSubscription = Completable.timer(timeout, TimeUnit.SECONDS).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new Action0() {
            @Override
            public void call() {
                showLoadingError("Loading timeout",
                        new TimeoutException("Failed to load app after" + timeout + " seconds"));
            }
        });

        // A new attempt starts with the spinner hidden and its pending show cancelled.
        // fadeSplashIcon schedules it again once settings have loaded.
        progressBarView.removeCallbacks(showSpinnerRunnable);
        hideProgressSpinner();
    }

    /**
     * Logs only when a watchdog was actually active. The spinner callback is removed in every
     * case, so pausing or finishing never shows a stale spinner.
     */
    private void stopWatchdog(String cancelReason) {
        if (watchdogSubscription != null) {
            watchdogSubscription.unsubscribe();
            watchdogSubscription = null;
            log(getElapsedMs(), String.format("Canceling app load watchdog (%s)",
                    cancelReason));
        }

        progressBarView.removeCallbacks(showSpinnerRunnable);
    }

    /**
     * The null check makes the fade run at most once per activity instance, so a retry does not
     * replay it. The spinner timer below is restarted on every call.
     */
    private void fadeSplashIcon() {
        if (splashFadeAnimator == null) {
            Timber.d("Fading splash icon");

            // Animates from 1 down to 0 over 500 ms. The splash layers fade out while the app bar
            // fades in by the inverse amount.
            splashFadeAnimator = ValueAnimator.ofFloat(1, 0);
            splashFadeAnimator.setDuration(500);
            splashFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float)animation.getAnimatedValue();

                    // Maps the value to a drawable alpha, for example 0.5 gives (int) 127.5 = 127
                    // while the app bar alpha becomes 0.5.
                    int animatedAlpha = (int)(value * 255);

                    splashIconDrawable.setAlpha(animatedAlpha);
                    splashShadowDrawable.setAlpha(animatedAlpha);

                    if (sponsoredSplashDrawable != null) {
                        sponsoredSplashDrawable.setAlpha(animatedAlpha);
                    }

                    appBarView.setAlpha(1 - value);
                }
            });

            splashFadeAnimator.start();
        }

        Timber.d("Starting progress spinner timer");
        progressBarView.removeCallbacks(showSpinnerRunnable);
        progressBarView.postDelayed(showSpinnerRunnable, 1000);
    }

    private void hideProgressSpinner() {
        progressBarView.setVisibility(View.GONE);
    }

    private void showProgressSpinner() {
        Timber.d("Showing progressing spinner");
        progressBarView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a tinter from the downloaded settings, falling back to the bundled tint colour and
     * the build's inverted flag. It applies the tinter to the toolbar and spinner and stores it on
     * the app singleton.
     */
    private void setLocalAppTint(SettingRetriever settings) {
        AppThemeTinter appTinter = AppThemeParser.fromSettings(settings,
                ContextCompat.getColor(this, R.color.color_tint),
                BuildConfig.APP_TINT_INVERTED);

        appTinter.tintActivity(this, toolbar);

        progressBarView.setIndeterminateDrawable(appTinter.tintDrawable(progressBarView.getIndeterminateDrawable()));

        MobileLocalNews.getInstance(this).setAppThemeTint(appTinter);
    }

    /**
     * Clears the previous attempt's subscriptions before anything else, so results from a
     * cancelled attempt cannot be applied after the restart.
     */
    private void startAppInitialization() {

        if (loadingSubscriptions != null) {
            loadingSubscriptions.clear();
        }

        startWatchdog();

        // Clearing the trace and resetting the stopwatch together makes the error dialog's log and
        // timestamps describe only this attempt.
        blackBoxTree.clear();
        loadingStopwatch.reset().start();
        log(getElapsedMs(), "Starting app initialization");

        loadingSubscriptions = new CompositeSubscription();

        final MobileLocalNews mln = MobileLocalNews.getInstance(this);

        // toSingle turns an empty or multi-item settings stream into an error, which goes to
        // onError. Success is handled on the main thread because the handler updates views.
        Subscription initializationSubscription = mln.updateAppSettings()
                .observeOn(AndroidSchedulers.mainThread())
                .toSingle()
                .subscribe(new SingleSubscriber<ContentWarden>() {
                    @Override
                    public void onSuccess(ContentWarden warden) {
                        // Order matters: the content is stored and the tint applied before the
                        // module loaders start, and those loaders read settings through
                        // MobileLocalNews.
                        mln.setAppContent(warden);
                        setLocalAppTint(warden);

                        setLoadingText(R.string.settings_loaded);

                        fadeSplashIcon();

                        startAppModuleLoaders(warden);
                    }

                    @Override
                    public void onError(Throwable e) {
                        showLoadingError("startAppInitialization", e);
                    }
                });

        loadingSubscriptions.add(initializationSubscription);
    }

    /**
     * First loading phase. It migrates the autoplay preference and then merges three loaders. Only
     * when all of them complete does the second phase start.
     */
    private void startAppModuleLoaders(final ContentWarden warden) {
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        final SettingRetriever settingRetriever = MobileLocalNews.getSettingRetriever();
        final MobileLocalNews mln = MobileLocalNews.getInstance(this);

        // One-time migration: if the new autoplay key is missing, it copies and then removes the
        // legacy value. Without a legacy value it defaults to enabled. After the write the key
        // exists, so later launches skip this.
        if (!prefs.contains(getString(R.string.cnt_autoplay))) {
            String autoPlayPreferenceValue;
            if (Persistence.autoPlayExists(prefs)){
                Boolean autoPlayEnabled = Persistence.getAutoPlay(prefs);
                Persistence.removeAutoPlay(prefs);

                autoPlayPreferenceValue = autoPlayEnabled
                        ? getString(R.string.enabled_value)
                        : getString(R.string.disabled_value);
            } else {
                autoPlayPreferenceValue = getString(R.string.enabled_value);
            }

            prefs.edit()
                    .putString(getString(R.string.cnt_autoplay), autoPlayPreferenceValue)
                    .apply();
        }

        ImmutableList.Builder<Observable<LoadingResult>> moduleLoadingBuilder = new ImmutableList.Builder<>();

        //Initialize the location for the app
        Observable<LoadingResult> locationResult =
                getLocation(settingRetriever).doOnNext(new Action1<Location>() {
                    @Override
                    public void call(Location location) {
                        log(getElapsedMs(), "Received Location and setting on MobileLocalNews");
                        mln.setDetectedLocation(location);
                    }
                }).flatMap(new Func1<Location, Observable<LoadingResult>>() {
                    @Override
                    public Observable<LoadingResult> call(Location location) {
                        return WeatherModuleLoader.create(AppLoadingActivity.this,
                                prefs, settingRetriever, location);
                    }

                });

        moduleLoadingBuilder.add(locationResult);
        moduleLoadingBuilder.add(PushModuleLoader.create(this, settingRetriever, warden));
        moduleLoadingBuilder.add(AdModuleLoader.loader(this, settingRetriever));

        log(getElapsedMs(), "Starting app module loaders");

        // merge completes only after all three loaders complete, and the first error from any of
        // them cancels the rest and reaches onError.
        Subscription appLoaders = Observable.merge(moduleLoadingBuilder.build())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<LoadingResult>() {
                    @Override
                    public void onCompleted() {
                        log(getElapsedMs(), "Finished app module loaders");
                        startConfigLoaders();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // If building or showing the error dialog throws, the screen finishes
                        // rather than staying on a splash with no way forward.
                        try {
                            showLoadingError("AppModuleLoaders", e);
                        } catch (Throwable throwable) {
                            Timber.e(throwable, "Failed to show loading error due");
                            finish();
                        }
                    }

                    @Override
                    public void onNext(LoadingResult moduleResult) {
                        // Each result applies itself to this activity on the main thread, and its
                        // completion message is then logged with the elapsed time.
                        moduleResult.applyResult(AppLoadingActivity.this);
                        logLoadingResult(moduleResult);
                    }
                });

        loadingSubscriptions.add(appLoaders);
    }

    /**
     * Fills every field so the fallback looks like a complete fix. Accuracy, speed and bearing are
     * zero and the time is now.
     */
    private Location createDefaultLocation(Optional<Double> latitudeOptional,
                                           Optional<Double> longitudeOptional, String provider) {
        Location location = new Location(provider);
        location.setLatitude(latitudeOptional.or(BuildConfig.DEFAULT_LATITUDE));
        location.setLongitude(longitudeOptional.or(BuildConfig.DEFAULT_LONGITUDE));
        location.setAltitude(0.0);
        location.setAccuracy(0f);
        location.setBearing(0f);
        location.setSpeed(0f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Second loading phase. It reads the modules and detected location stored on MobileLocalNews,
     * so it must only run after the first phase has completed.
     */
    private void startConfigLoaders() {
        final OkNetwork okNetwork = MobileLocalNews.getNetworkService();
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(AppLoadingActivity.this);
        final SettingRetriever settingRetriever = MobileLocalNews.getSettingRetriever();
        final ContentRetriever contentRetriever = MobileLocalNews.getContentRetriever();
        final WeatherModule weatherModule = MobileLocalNews.getWeatherModule();
        final PushModule pushModule = MobileLocalNews.getPushModule();
        final AdModule adModule = MobileLocalNews.getAdModule();

        ImmutableList.Builder<Observable<LoadingResult>> appModuleBuilder = new ImmutableList.Builder<>();

        appModuleBuilder.add(StartSessionLoader.create(this));

        appModuleBuilder.add(AppUpdateCheckLoader.create(this));

        // If the channel the user picked is not tracked by the push channel manager, the weather
        // state switches back to the channel resolved from the location before the loaders run.
        final CurrentWeatherState currentWeatherViewModel = weatherModule.getState();
        final ChannelManager weatherManager = pushModule.getPushManager().weatherManager;
        Optional<String> currentChannel = currentWeatherViewModel.getUserActivatedChannelId();
        if (currentChannel.isPresent() && !weatherManager.isTrackingChannel(currentChannel.get())) {
            Timber.w("Selected channel isn't in the ChannelManager, Setting current to be the resolved channel");
            currentWeatherViewModel.activateResolvedLocationChannel();
        }


        appModuleBuilder.add(
                ArticleTemplateLoader.loadArticle(okNetwork, settingRetriever, contentRetriever));

        appModuleBuilder.add(
                PushRegistoryLoader.create(AppLoadingActivity.this,
                        prefs, settingRetriever));

        appModuleBuilder.add(
                RadarProviderLoader.loadProvider(okNetwork, settingRetriever, weatherModule));

        appModuleBuilder.add(
                AdRequestLoader.create(AppLoadingActivity.this,
                        MobileLocalNews.getDetectedLocation(), adModule));

        // Six loaders are built here, so the log line reads "Starting 6 application loaders".
        List<Observable<LoadingResult>> appModuleLoaders = appModuleBuilder.build();

        log(getElapsedMs(), String.format(Locale.US, "Starting %d application loaders",
                appModuleLoaders.size()));

        // subscribeOn moves the subscription to the merged loaders onto the IO scheduler, and
        // observeOn brings every result, completion and error back to the main thread.
        Subscription appLoadingSubscription = Observable.merge(appModuleLoaders)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<LoadingResult>() {
                    @Override
                    public void onCompleted() {
                        // Reached only when all six loaders have completed without an error.
                        setLoadingActivityComplete();
                    }

                    @Override
                    public void onError(Throwable e) {
                        showLoadingError("ConfigLoaders", e);
                    }

                    @Override
                    public void onNext(LoadingResult result) {
                        result.applyResult(AppLoadingActivity.this);
                        logLoadingResult(result);
                    }
                });

        loadingSubscriptions.add(appLoadingSubscription);
    }

    /**
     * Formats the result's own completion message with the current elapsed time and writes it as a
     * timestamped progress line.
     */
    private void logLoadingResult(LoadingResult moduleResult) {
        String moduleResults = moduleResult.getCompletionMessage(getElapsedMs());
        log(getElapsedMs(), moduleResults);
    }

    /**
     * Marks loading complete on the singleton before checking the update prompt, so the prompt's
     * ignore button can launch later by checking isLoadingComplete.
     */
    private void setLoadingActivityComplete() {

        stopWatchdog("Loading complete");

        MobileLocalNews.getInstance(this).setLoadingComplete();

        // While the update prompt is up, its buttons finish the screen instead.
        if (updateDialog == null) {
            launchApp();
        }
    }

    /**
     * Records a session event and starts the referring intent if there is one. It then counts the
     * app open, returns RESULT_OK and finishes with a fade.
     */
    private void launchApp() {
        final MLNSession session = MLNSession.getExistingInstance(this);
        session.recordEvent(session.getEventFactory()
                .createInternalEvent(AppLoadingActivity.class.getSimpleName(),
                        "Loading complete, launching app"));

        final ImmutableList.Builder<Intent> builder = ImmutableList.builder();

        // The list holds at most the referring intent here, so it has zero or one entry. With zero
        // entries nothing is started, and this screen just finishes with RESULT_OK.
        if (referIntentOptional.isPresent()) {
            builder.add(referIntentOptional.get());
        }

        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        final List<Intent> intents = builder.build();

        if (intents.size() == 1) {
            startActivity(intents.get(0));
        } else if (intents.size() > 1) {
            MlnUriIntents.launchIntents(this, intents);
        }

        Persistence.incrementAppOpenCount(prefs);
        setResult(AppCompatActivity.RESULT_OK);
        finish();
        // The transition is set right after finish so the next screen fades in over this one.
        overridePendingTransition(R.anim.fade_in, R.anim.no_fade_out);
        hideProgressSpinner();
    }

    /**
     * Shared failure path for settings, loader and watchdog errors. It cancels all work, counts
     * the failure and fills the error dialog with the error, the trace and the stack trace.
     */
    private void showLoadingError(String loadingMethod, Throwable throwable) {

        if (loadingSubscriptions != null) {
            loadingSubscriptions.clear();
            loadingSubscriptions = null;
        }

        stopWatchdog("Loading Failed");

        // Raising the count here makes the next retry's watchdog twice as long.
        appErrorCount += 1;

        if (mErrorDialog == null) {
            mErrorDialog = createErrorDialog();
        }

        TextView debugText = (TextView)mErrorDialog.findViewById(R.id.debug_text);
        View issueButton = mErrorDialog.findViewById(R.id.report_issue_button);

        if (issueButton != null) {
            // From the third failure on, the report button is made visible here. setDebugTextState
            // below then sets the same button's visibility again from the debug-text toggle.
            issueButton.setVisibility(appErrorCount >= 3 ? View.VISIBLE : View.GONE);
        }

        // Exceptions without a message fall back to toString, which at least names the exception
        // class.
        String error = throwable.getMessage();
        if (Strings.isNullOrEmpty(error)) {
            error = throwable.toString();
        }

        StringBuilder stringBuilder = new StringBuilder(String.format("Action %s failed with message: %s\n\n",
                loadingMethod, error));

        stringBuilder.append("Log: \n");
        // getTrace returns a copy, so log lines added while the text is being built do not change
        // this loop.
        for (String message : blackBoxTree.getTrace()) {
            stringBuilder.append(message).append("\n");
        }

        stringBuilder.append("\n\nException:  \n").append(Throwables.getStackTraceAsString(throwable));

        debugText.setText(stringBuilder.toString());

        setDebugTextState();

        setAppSelect();

        // Showing a dialog on a finishing activity is avoided. The error is still logged below.
        if (!isFinishing()) {
            mErrorDialog.show();
        }

        Timber.e(throwable, "%s failed with the exception", loadingMethod);
    }

    /**
     * Builds the full-screen error dialog and wires its buttons: retry restarts initialization,
     * app select opens tester login, and report-issue emails the debug text. A long press on the
     * debug frame toggles the debug details.
     */
    private AppCompatDialog createErrorDialog() {
        final AppCompatDialog dialog = new AppCompatDialog(this,
                R.style.AppTheme);
        dialog.setContentView(R.layout.loading_failed_dialog);
        // Cancelling the dialog, for example with back, finishes the whole screen through the
        // listener below.
        dialog.setCancelable(true);

        final OutlineButton retryButton = (OutlineButton)dialog.findViewById(R.id.retry_button);
        if (retryButton != null) {
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restarts before dismissing. Dismissal nulls mErrorDialog, so a quick new
                    // failure builds a new dialog.
                    startAppInitialization();
                    dismissErrorDialog();
                }
            });
            retryButton.setColor(ContextCompat.getColor(this, R.color.color_tint));
        }

        final OutlineButton appSelectButton = (OutlineButton)dialog.findViewById(R.id.select_app_button);
        if (appSelectButton != null) {
            appSelectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Context applicationContext = v.getContext().getApplicationContext();
                    Intent selectActivity = TesterLoginActivity.newIntent(applicationContext);

                    // Clears the selected app id before opening the tester login screen. This
                    // screen then finishes.
                    MobileLocalNews.getInstance(v.getContext()).setAppId(null);

                    dismissErrorDialog();
                    startActivity(selectActivity);

                    finish();
                }
            });

            appSelectButton.setColor(ContextCompat.getColor(this, R.color.color_tint));
        }

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppLoadingActivity.this.finish();
            }
        });

        final TextView debugText = (TextView)dialog.findViewById(R.id.debug_text);
        final OutlineButton reportIssueButton = (OutlineButton)dialog.findViewById(R.id.report_issue_button);

        if (reportIssueButton != null) {
            reportIssueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Preconditions.checkNotNull(debugText,
                            "Failed to find DebugText dialog, did the layout change?");

                    // Falls back to a built-in address when the SUPPORT_EMAIL setting cannot be
                    // read.
                    String supportEmail = "help@support.example";

                    try {
                        supportEmail = (String) MobileLocalNews.getSettingRetriever()
                                .getSettingForKey("SUPPORT_EMAIL").get();
                    } catch (Exception e) {
                    }

                    // The body is the same text showLoadingError put in the debug view: error,
                    // trace and stack trace.
                    String messageBody = (String) debugText.getText();

                    ShareCompat.IntentBuilder.from(AppLoadingActivity.this)
                            .addEmailTo(supportEmail)
                            .setType("message/rfc822")
                            .setSubject(getString(R.string.app_start_support_title, "Sample News", "v4.32.0.4"))
                            .setText(messageBody)
                            .startChooser();
                }
            });

            reportIssueButton.setColor(ContextCompat.getColor(this, R.color.color_tint));
        }

        View frameView = dialog.findViewById(R.id.debug_frame);

        frameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                // The flag is a field, not part of the dialog, so the chosen state carries over to
                // dialogs built after a retry.
                showingDebugErrorText = !showingDebugErrorText;

                setDebugTextState();

                return true;
            }
        });

        return dialog;
    }

    private void setAppSelect() {
        mErrorDialog.findViewById(R.id.select_app_button)
                .setVisibility("3034".equals("1042")
                        ? View.VISIBLE
                        : View.GONE);
    }

    /**
     * Starts hidden. Long-pressing the debug frame flips it.
     */
    private boolean showingDebugErrorText = false;

    /**
     * With details shown, the icon dims to 30% and the debug text and report button appear.
     * Otherwise both are hidden and the icon is fully opaque.
     */
    private void setDebugTextState() {
        View wifiIcon = mErrorDialog.findViewById(R.id.wifi_icon);
        View debugText = mErrorDialog.findViewById(R.id.debug_text_scroller);
        View reportIssueButton = mErrorDialog.findViewById(R.id.report_issue_button);

        if (showingDebugErrorText) {
            wifiIcon.setAlpha(.3f);
            debugText.setVisibility(View.VISIBLE);
            reportIssueButton.setVisibility(View.VISIBLE);
        } else {
            wifiIcon.setAlpha(1f);
            debugText.setVisibility(View.GONE);
            reportIssueButton.setVisibility(View.GONE);
        }
    }

    /**
     * Nulling after dismissal means showLoadingError will build a fresh dialog next time.
     */
    private void dismissErrorDialog() {
        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }
    }

    /**
     * This is called by a loading result. Update opens the store URL and finishes; ignore launches
     * the app once loading has completed.
     */
    protected void requestAppUpdate(final UpdateUtils.UpdateVersionInfo info) {

        // Not cancellable, so the user must pick update or ignore. While updateDialog is non-null,
        // setLoadingActivityComplete leaves launching to these buttons.
        updateDialog = new AlertDialog
                .Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.update_avaialble)
                .setCancelable(false)
                .setMessage(getString(R.string.update_message))
                .setPositiveButton(getString(R.string.update),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Opens the update URL with a VIEW intent and finishes without
                                // launching the app.
                                Intent viewIntent =
                                        new Intent("android.intent.action.VIEW",
                                                Uri.parse(info.url));
                                startActivity(viewIntent);
                                finish();
                            }
                        }).setNegativeButton(getString(R.string.ignore),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the field first covers both orders. If loading has
                                // already finished, the app launches here. If not,
                                // setLoadingActivityComplete will see null and launch.
                                updateDialog = null;
                                if (MobileLocalNews.isLoadingComplete()) {
                                    launchApp();
                                }
                            }
                        }).create();

        if (!isFinishing()) {
            updateDialog.show();
        }
    }

    /**
     * Stores the loaded article template on the app singleton.
     */
    protected void primeArticleTemplate(ArticleTemplate articleTemplate) {
        MobileLocalNews.getInstance(this).setArticleTemplate(articleTemplate);
    }

    public void applyWeatherModule(WeatherModule weatherModule) {
        MobileLocalNews.getInstance(this).setWeatherModule(weatherModule);
    }

    public void applyPushModule(PushModule pushModule) {
        MobileLocalNews.getInstance(this).setPushModule(pushModule);
    }

    public void applyAdModule(AdModule appAdModule) {
        MobileLocalNews.getInstance(this).setAdModule(appAdModule);
    }

    /**
     * Logs a deferred loader's completion message at INFO, so BlackBoxTree also records it.
     */
    private final static Action1<LoadingResult> DEFERRED_LOADER_ACTION = new Action1<LoadingResult>() {
        @Override
        public void call(LoadingResult loadingResult) {
            Timber.i("Deferred loading result > %s", loadingResult.getCompletionMessage(getElapsedMs()));
        }
    };

    private final static Action1<Throwable> DEFERRED_LOADER_ERROR = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            Timber.e(throwable, "Failed to complete deferred loaders");
        }
    };

    /**
     * A Timber tree that keeps a timestamped in-memory trace of INFO and higher messages, plus
     * stack traces, for the error dialog.
     */
    private static class BlackBoxTree extends Timber.Tree {
        /**
         * Prefix added to each recorded message, for example elapsed 1234 gives "[  1234] " before
         * the already formatted text.
         */
        private static final String MSG_FORMAT = "[%6d] %s";

        /**
         * Synchronized because Timber may call log from loader threads while the main thread
         * clears or copies the list.
         */
        private List<String> trace = Collections.synchronizedList(new ArrayList<String>(32));

        public void clear() {
            trace.clear();
        }

        /**
         * Returns an immutable snapshot, so callers can iterate while logging continues.
         */
        public Iterable<String> getTrace() {
            return ImmutableList.copyOf(trace);
        }

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // Debug and verbose messages are dropped. Only INFO, WARN, ERROR and ASSERT reach the
            // trace.
            if (priority < Log.INFO) {
                return;
            }

            trace.add(
                    String.format(Locale.getDefault(), MSG_FORMAT, AppLoadingActivity.getElapsedMs(), message));

            // A throwable's stack trace is added as its own entry after a separator line, right
            // after the message it belongs to.
            if (t != null) {
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);

                t.printStackTrace(printWriter);
                trace.add("--------------- Exception --------------");
                trace.add(stringWriter.toString());
            }
        }
    }
}
