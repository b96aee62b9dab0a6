/*
 * Runs the app's home screen: it builds the toolbar and logo, swaps in a notification-menu
 * fragment, fades the home fragment in, and shows the app-open ad that loaded with the app. It
 * then acts as host for the home fragment, the app-selection fragment, the color picker and the ad
 * fragment. The home fragment gets its presenter through getPresenter, which keeps one presenter
 * per session id and rebuilds it when the session changes. Reloading, toggling hidden content,
 * picking an app id and changing the tint all start a new activity and finish this one, so new
 * settings take effect through a fresh start.
 */
package com.obdaro.android.mln.app.activity;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.obdaro.ads.config.constants.ContextId;
import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.mediation.AdResponse;
import com.obdaro.android.mln.ads.mediation.AdTargeting;
import com.obdaro.android.mln.ads.views.appopen.AppOpenAdFragment;
import com.obdaro.android.mln.app.fragment.AlertIconOptionsFragment;
import com.obdaro.android.mln.app.fragment.AppSelectionFragment;
import com.obdaro.android.mln.app.fragment.HomeScreenFragment;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.interactor.AppListLoginInteractor;
import com.obdaro.android.mln.app.interactor.PushNotificationInteractor;
import com.obdaro.android.mln.app.presenter.HomeScreenPresenter;
import com.obdaro.android.mln.application.AudioEnabledActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.UserPopups;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.android.tools.ColorPicker;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.uri.MlnJumpUri;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;
import com.squareup.picasso.Picasso;

import org.jetbrains.annotations.NotNull;

import rx.Observable;

import timber.log.Timber;

public class HomeScreenActivity extends AudioEnabledActivity
    implements HomeScreenFragment.HomeScreenHost, AppSelectionFragment.Host, ColorPicker.OnColorSelected,
    AppOpenAdFragment.AppOpenAdHost {

  public static final String TAG = "HomeScreenActivity";
  /**
   * Used both as the fragment's tag, so removeSearch can find it, and as its back-stack entry
   * name.
   */
  private static final String FRAGMENT_TAG_APP_SELECTION = TAG
      + ".FRAGMENT_TAG_APP_SELECTION";
  /**
   * Tag on the framework (android.app) fragment manager, not the support one, so
   * configureNotificationMenu can find and replace an earlier instance.
   */
  private static final String FRAGMENT_TAG_NOTIFICATION_MENU = TAG + ".FRAGMENT_TAG_NOTIFICATION_MENU";
  /**
   * Only the key's presence matters: onSaveInstanceState always writes it, and finding it in a
   * restored bundle skips the fade-in.
   */
  private static final String SS_HOMESCREEN_LOADED = TAG + ".SS_HOMESCREEN_LOADED";
  
  /**
   * Built lazily in getPresenter and tied to the session id stored next to it.
   */
  private HomeScreenPresenter presenter;
  private String sessionId;
  private Toolbar toolbar;
  private ImageView navIcon;
  @Nullable
  private ColorPicker colorPicker;
  private AppThemeTinter appTinter;
  @Nullable
  private AdResponse.AppOpen appOpenAd;

  public static Intent newIntent(Context context) {
    return new Intent(context, HomeScreenActivity.class);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Returning here leaves toolbar, navIcon and appTinter null, so later callbacks that use them
    // depend on the activity really going away.
    if (isExpiring() || isFinishing()) {
      Timber.d("onCreate: Skipping home screen creation because app is going away");
      return;
    }
    appTinter = MobileLocalNews.getAppThemeTinter();

    setContentView(R.layout.activity_homescreen);

    toolbar = findViewById(R.id.toolbar);
    navIcon = findViewById(R.id.nav_icon_view);

    FrameLayout frameLayout = findViewById(R.id.toolbar_frame);
    // A scroll flag of 0 pins the toolbar frame inside the AppBarLayout instead of letting it
    // scroll away with the content.
    AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) frameLayout.getLayoutParams();
    params.setScrollFlags(0);
    frameLayout.setLayoutParams(params);

    navIcon.setVisibility(View.VISIBLE);
    configureSupportActionBar();
    configureNotificationMenu();

    // Fade the home page in, unless the activity is being restored.
    if (savedInstanceState == null || !savedInstanceState.containsKey(SS_HOMESCREEN_LOADED)) {
      View homeScreenFragView = findViewById(R.id.homescreen_fragment);
      // The view starts fully transparent, waits 500 ms, then fades to opaque over another 500 ms,
      // so it is fully shown about one second after creation.
      homeScreenFragView.setAlpha(0);
      Point pointLoc = new Point();
      getWindowManager().getDefaultDisplay().getSize(pointLoc);
      homeScreenFragView.animate()
          .setStartDelay(500)
          .alpha(1)
          .setDuration(500)
          .setInterpolator(new DecelerateInterpolator())
          .start();
    }
    UserPopups.launchUserPopups(this);
    // The app-open ad that loaded with the app shows once, over the home screen.
    appOpenAd = MobileLocalNews.getAdModule().getAppOpenAd();
    if (appOpenAd != null) {
      // The module's ad is cleared to absent, so a later creation of this activity reads null and
      // adds no second ad fragment.
      MobileLocalNews.getAdModule().setAppOpenAd(Optional.<AdResponse.AppOpen>absent());
      getSupportFragmentManager().beginTransaction().add(R.id.root_view, new AppOpenAdFragment()).commit();
    }
    // Ads on this screen are requested under the front-page context, targeted at the location the
    // app detected.
    configureAdRequest(
        ContextId.FRONT_PAGE,
        AdTargeting.frontpage(MobileLocalNews.getDetectedLocation()));

  }

  @Nullable
  @Override
  public AdResponse.AppOpen getAppOpenAd() {
    return appOpenAd;
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (isExpiring()) return;

    // Only values above -1 are logged.
    long msIntoOnboarding = AppLoadingActivity.getElapsedMs();
    if (msIntoOnboarding > -1) {
      Timber.d("HomePage visible in %s ms", msIntoOnboarding);
    }
    MLNSession session = MLNSession.getExistingInstance(this);
    // A front-page view event is recorded on every resume, including returns from settings or
    // other screens.
    session.recordEvent(session.getEventFactory().createFrontPageViewEvent());
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The picker is dismissed and its reference dropped, so it does not outlive the visible
    // activity.
    if (colorPicker != null) {
      colorPicker.dismiss();
      colorPicker = null;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(SS_HOMESCREEN_LOADED, true);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The settings icon takes the theme tinter's color filter; if the drawable is null, the item
    // is added with no icon.
    Drawable wrench = ContextCompat.getDrawable(this, R.drawable.icon_menu_settings);
    if (wrench != null) {
      wrench.setColorFilter(MobileLocalNews.getAppThemeTinter().invertibleColorFilter());
    }
    menu.add(0, R.id.menu_setting_id, 1, "Settings")
        .setIcon(wrench).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    // The debug menu and its check states only exist in test-mode builds.
    if (BuildConfig.TEST_MODE) {
      MenuInflater inflater = new MenuInflater(this);
      inflater.inflate(R.menu.home_activity_debug_menu, menu);
      updateMenuValues(menu);
    }

    if (!BuildConfig.TEST_MODE) {
      // Outside test mode the invert-tint item is removed; removeItem does nothing when no item
      // has that id.
      menu.removeItem(R.id.invert_tint_color);
    }

    return true;
  }

  /**
   * Both items are looked up in the inflated debug menu, and their check marks mirror the stored
   * hidden-content preference and the tinter's inversion flag.
   */
  private void updateMenuValues(Menu menu) {
    SharedPreferences preferences = MobileLocalNews.getSharedPreferences(this);
    final MenuItem debugMenu = menu.findItem(R.id.toggle_hidden_content);
    debugMenu.setChecked(AdvancedSettingsFragment.shouldShowHiddenContent(preferences));

    MenuItem item = menu.findItem(R.id.invert_tint_color);
    item.setChecked(appTinter.isInverted());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    int id = item.getItemId();
    switch (id) {
      case R.id.developer_settings:
        handled = onLaunchDeveloperSettings();
        break;
      case R.id.menu_setting_id:
        handled = onSettingsMenuSelected();
        break;
      case R.id.reload_app:
        handled = onAppReloadSelected();
        break;
      case R.id.set_app_id:
        handled = onSetAppIdSelected();
        break;
      case R.id.toggle_hidden_content:
        handled = onToggleHiddenContentSelected(item);
        break;
      case R.id.set_tint_color: {
        int color = appTinter.getColor();
        // Any open picker is dismissed first, so only one picker is ever showing and referenced.
        if (null != colorPicker) {
          colorPicker.dismiss();
        }
        colorPicker = new ColorPicker(this)
            .setListener(this)
            .setColor(color);
        colorPicker.show();
        handled = true;
        break;
      }
      case R.id.invert_tint_color:
        // The new inversion is the opposite of the item's current check state; setTintColor then
        // restarts the activity, which rebuilds the menu.
        setTintColor(appTinter.getColor(), !item.isChecked());
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  /**
   * Restarts through the loading activity, passing the current intent, then finishes this screen.
   */
  private boolean onAppReloadSelected() {
    Intent loadingActivity = AppLoadingActivity.newIntent(this, getIntent());
    startActivity(loadingActivity);
    finish();
    Toast.makeText(this, getString(R.string.reloading_app), Toast.LENGTH_SHORT).show();
    return true;
  }

  private boolean onSettingsMenuSelected() {
    Intent settingsIntent = SettingsActivity.getLaunchIntent(this);
    startActivity(settingsIntent);

    return true;
  }

  private boolean onToggleHiddenContentSelected(MenuItem item) {
    SharedPreferences preferences = MobileLocalNews.getSharedPreferences(this);
    boolean showHiddenContent = AdvancedSettingsFragment.shouldShowHiddenContent(preferences);

    // The stored flag is flipped, and the app then reloads through the loading activity, so
    // content is fetched again with the new setting.
    AdvancedSettingsFragment.setShowHiddenContent(preferences, !showHiddenContent);
    item.setChecked(!showHiddenContent);

    Intent loadingActivity = AppLoadingActivity.newIntent(this, getIntent());
    startActivity(loadingActivity);
    finish();
    Toast.makeText(this, getString(R.string.reloading_app), Toast.LENGTH_SHORT).show();
    return true;
  }

  private boolean onSetAppIdSelected() {
    SharedPreferences sharedPreferences = MobileLocalNews.getSharedPreferences(this);
    // Cached tester credentials prefill the selection fragment; each is null when none is stored.
    String username = TesterLoginActivity.getCachedUser(sharedPreferences).orNull();
    String password = TesterLoginActivity.getCachedPassword(sharedPreferences).orNull();
    getSupportFragmentManager().beginTransaction()
        .add(R.id.root_view, AppSelectionFragment.newFragment(true, username, password), FRAGMENT_TAG_APP_SELECTION)
        .addToBackStack(FRAGMENT_TAG_APP_SELECTION)
        .commit();
    return true;
  }

  private boolean onLaunchDeveloperSettings() {
    startActivity(SettingsActivity.settingsIntent(this, SettingsActivity.SettingType.TEST_APP));
    return true;
  }

  @Override
  public AppListLoginInteractor getLoginInteractor() {
    // A new interactor is made on every call, backed by the app's network service.
    return new AppListLoginInteractor.Impl(MobileLocalNews.getNetworkService());
  }

  /**
   * Removes the app-selection fragment added by onSetAppIdSelected, if one is attached.
   */
  @Override
  public void removeSearch() {
    FragmentManager manager = getSupportFragmentManager();
    Fragment frag = manager.findFragmentByTag(FRAGMENT_TAG_APP_SELECTION);
    if (frag != null) {
      manager.beginTransaction().remove(frag).commit();
    }
  }

  @Override
  public void onAppSelected(String appId) {
    // The chosen app id is saved before the restart, so the loading activity starts with it.
    MobileLocalNews.getInstance(this).setAppId(appId);
    Intent loadingActivity = AppLoadingActivity.newIntent(this, getIntent());
    startActivity(loadingActivity);
    finish();
  }

  @Override
  public void onBackPressed() {
    android.app.FragmentManager fragmentManager = getFragmentManager();
    Preconditions.checkNotNull(fragmentManager, "Unable to get fragment manager");
    // The framework fragment manager's back stack is popped first; only when nothing was popped
    // does the default handling run.
    if(!fragmentManager.popBackStackImmediate()){
      super.onBackPressed();
    }
  }

  /**
   * The presenter is rebuilt on the first call and whenever the session id changes. For example,
   * calls under session "A" share one presenter, and the first call after the session becomes "B"
   * builds a new one.
   */
  @Override
  public HomeScreenPresenter getPresenter() {
    String listenKey = MLNSession.getExistingInstance(this).getSessionId();
    if (presenter == null || !listenKey.equals(sessionId)) {
      sessionId = listenKey;
      SettingRetriever settings = MobileLocalNews.getSettingRetriever();
      // The setting is parsed as a boolean, and a missing value counts as false, so the weather
      // widget is shown by default.
      boolean hideWeather = settings.getSettingForKey(
          "HIDE_WEATHER_WIDGET",
          RxDataUtils.STRING_AS_BOOLEAN
      ).or(false);
      String newStyle = settings.getSettingForKey("FRONT_PAGE_STYLE")
          .orNull();

      Observable notificationObserverable;
      PushModule pushModule = MobileLocalNews.getPushModule();
      // Without push support, an empty observable is passed, so the interactor gets no
      // notifications.
      if (pushModule.doesAppSupportPush()) {
        notificationObserverable = pushModule.getNotificationObservable();
      }
      else {
        notificationObserverable = Observable.empty();
      }

      // Read from resources, so the value can differ by device configuration, such as screen
      // width.
      boolean useWideLayout = getResources().getBoolean(R.bool.frontpage_article_list_use_wide_layout);

      presenter = new HomeScreenPresenter(
          MobileLocalNews.getContentRetriever().getCategories(),
          new PushNotificationInteractor.Impl(notificationObserverable),
          Optional.fromNullable(MobileLocalNews.getAdModule().getFrontPageNativeAd()),
          !hideWeather,
          newStyle,
          useWideLayout,
          this
      );
    }

    return presenter;
  }

  @Override
  public void onColorSelected(@ColorInt int color) {
    // The current inversion is kept and only the color changes; setTintColor restarts the activity
    // right after.
    setTintColor(color, appTinter.isInverted());
    if (null != colorPicker) {
      colorPicker.dismiss();
    }
  }

  @NotNull
  @Override
  public CoordinatorLayout findAdContainerView() {
    return findViewById(R.id.coordinator_layout);
  }

  private void configureSupportActionBar() {
    // The toolbar must be installed as the action bar before getSupportActionBar is used;
    // checkNotNull throws if there is still none.
    setSupportActionBar(toolbar);
    Preconditions.checkNotNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);

    navIcon.setVisibility(View.VISIBLE);
    appTinter.tintActivity(this, toolbar);

    String logoUrl = null;
    // A logo URL can only come from the TABLET_LOGO setting in test mode; otherwise, or when the
    // setting is empty, the bundled logo is shown.
    if (BuildConfig.TEST_MODE) {
      logoUrl = MobileLocalNews.getSettingRetriever()
          .getSettingForKey("TABLET_LOGO")
          .orNull();
    }

    if (Strings.isNullOrEmpty(logoUrl)) {
      navIcon.setImageResource(R.drawable.tablet_logo);
    } else {
      Picasso.get().load(logoUrl).into(navIcon);
    }

  }

  /**
   * Removing any earlier fragment and adding the new one in the same transaction keeps a single
   * notification-menu fragment after the activity is recreated.
   */
  private void configureNotificationMenu() {
    android.app.FragmentManager fragmentManager = getFragmentManager();
    android.app.Fragment notificationFragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG_NOTIFICATION_MENU);

    FragmentTransaction transaction = fragmentManager.beginTransaction();
    if (notificationFragment != null) {
      transaction.remove(notificationFragment);
    }

    PushModule pushModule = MobileLocalNews.getPushModule();

    if (pushModule.doesAppSupportPush()) {
      // Added without a container view, under the tag, and only when the app supports push.
      transaction.add(AlertIconOptionsFragment.newInstance(new MlnJumpUri(SubcategoryType.PUSH)),
          FRAGMENT_TAG_NOTIFICATION_MENU);
    }

    // A transition of 0 means no animation when the fragment is swapped.
    transaction.setTransition(0).commit();
  }

  /**
   * The new tinter is stored app-wide, then this activity is started again with its own intent and
   * finished, so the new tint is applied from scratch.
   */
  private void setTintColor(@ColorInt int color, boolean inverted) {
    MobileLocalNews mln = MobileLocalNews.getInstance(this);
    mln.setAppThemeTint(new AppThemeTinter(color, inverted));
    startActivity(getIntent());
    finish();
  }

  @org.jetbrains.annotations.Nullable
  @Override
  public Integer getAudioFrameId() {
    // The audio player is placed in this frame of the home layout.
    return R.id.audio_dash_frame;
  }

}
