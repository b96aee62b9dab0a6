/*
 * Shows a weather radar screen: a Google map with one weather layer drawn either as a looping
 * animated GIF over the map or as a tile overlay on it, plus an optional local-conditions widget.
 * The fragment is the passive view for WeatherRadarPresenter. It reports map bounds, touches,
 * layer picks and settings changes to the presenter, and the presenter calls back through the View
 * methods to set overlays, legends, buttons, progress and dialogs. Setup runs in order:
 * onCreateView builds the views and conditions holder, onActivityCreated creates the presenters
 * and attaches them, and onMapReady wires the map and sends the first bounds. MapView lifecycle
 * calls are forwarded from the matching fragment callbacks.
 */
package com.obdaro.android.mln.app.fragment;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.transition.TransitionManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.ChannelSelectionActivity;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.interactor.ConditionsInteractor;
import com.obdaro.android.mln.app.interactor.WeatherRadarInteractor;
import com.obdaro.android.mln.app.presenter.WeatherRadarPresenter;
import com.obdaro.android.mln.app.radar.RadarProvider;
import com.obdaro.android.mln.app.radar.conditions.GoogleMapMarkerManager;
import com.obdaro.android.mln.app.radar.conditions.RadarConditionsView;
import com.obdaro.android.mln.app.radar.conditions.RadarConditionsViewHolder;
import com.obdaro.android.mln.app.radar.conditions.WeatherConditionsPresenter;
import com.obdaro.android.mln.app.radar.settings.MapLayerPreferenceFragment;
import com.obdaro.android.mln.app.radar.settings.MapSettingsPreferenceFragment;
import com.obdaro.android.mln.app.radar.settings.MapType;
import com.obdaro.android.mln.app.radar.settings.RadarSettings;
import com.obdaro.android.mln.app.ui.radar.layers.TouchableFrameLayout;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherImageOverlay;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherOverlayBounds;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherOverlayTileProvider;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherTileOverlay;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.weather.WeatherUtils;
import com.obdaro.android.tools.view.ScaleVisibilityAnimator;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.views.behavior.FloatingAwareBehavior;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import timber.log.Timber;

/**
 * Besides the presenter's View, it listens to map camera moves, raw touches, the conditions widget
 * and the two bottom-sheet preference dialogs, so all UI input goes through this one object.
 */
public class WeatherRadarFragment extends SubcategoryBaseFragment implements
        WeatherRadarPresenter.View,
        OnMapReadyCallback,
        GoogleMap.OnCameraMoveListener,
        TouchableFrameLayout.TouchObserver,
        RadarConditionsView.ConditionsListener,
        MapLayerPreferenceFragment.OnLayerChangeListener,
        MapSettingsPreferenceFragment.OnMapSettingsChangedListener {

    /**
     * Argument key for the optional channel id; when it is absent or empty the radar uses the
     * resolved weather channel and the conditions widget is shown.
     */
    private static final String ARG_CHANNEL_ID = "WeatherForecastFragment.ARG_CHANNEL_ID";
    /**
     * Tags under which the layer picker and map settings dialogs are added to the child fragment
     * manager.
     */
    private static final String MAP_LAYER_PICKER_TAG = "TAG_MAP_LAYER_PICKER";
    private static final String MAP_SETTINGS_PICKER_TAG = "TAG_MAP_SETTINGS_PICKER";
    /**
     * Display names for the layer picker; its inverse turns presenter layers into names in
     * showLayersForSelection, and a layer with no entry here, such as ANIMATED_RADAR, is never
     * offered. ImmutableBiMap rejects duplicate keys or values when the class loads.
     */
    private static final BiMap<String, WeatherRadarPresenter.Layer> LAYER_NAME_MAP
            = ImmutableBiMap.<String, WeatherRadarPresenter.Layer>builder()
            .put("Radar", WeatherRadarPresenter.Layer.RADAR)
            .put("Clouds", WeatherRadarPresenter.Layer.CLOUDS)
            .put("Feels Like", WeatherRadarPresenter.Layer.FEELS_LIKE)
            .put("Precipitation", WeatherRadarPresenter.Layer.PRECIP)
            .put("Satellite", WeatherRadarPresenter.Layer.SATELLITE)
            .put("Snow", WeatherRadarPresenter.Layer.SNOW)
            .put("Temperature", WeatherRadarPresenter.Layer.TEMPERATURE)
            .put("Wind Speed", WeatherRadarPresenter.Layer.WIND)
            .put("UV", WeatherRadarPresenter.Layer.UV)
            .put("Dew Point", WeatherRadarPresenter.Layer.DEWPOINT)
            .build();
    /**
     * Legend image per layer; layers with no entry (CLOUDS, SATELLITE, ANIMATED_RADAR) make
     * showLegend hide the legend view.
     */
    private static final BiMap<WeatherRadarPresenter.Layer, Integer> LAYER_TO_LEGEND_MAP
            = ImmutableBiMap.<WeatherRadarPresenter.Layer, Integer>builder()
            .put(WeatherRadarPresenter.Layer.RADAR, R.drawable.legend_radar)
            .put(WeatherRadarPresenter.Layer.FEELS_LIKE, R.drawable.legend_feelslike)
            .put(WeatherRadarPresenter.Layer.PRECIP, R.drawable.legend_precipitation)
            .put(WeatherRadarPresenter.Layer.SNOW, R.drawable.legend_snowfall)
            .put(WeatherRadarPresenter.Layer.TEMPERATURE, R.drawable.legend_temp)
            .put(WeatherRadarPresenter.Layer.WIND, R.drawable.legend_windspeed)
            .put(WeatherRadarPresenter.Layer.UV, R.drawable.legend_uv)
            .put(WeatherRadarPresenter.Layer.DEWPOINT, R.drawable.legend_dewpoint)
            .build();
    /**
     * Visible region and viewport size last sent to the presenter by onCameraMove.
     */
    private WeatherOverlayBounds currentDisplayBounds;
    private ImageView legend;
    /**
     * Set once onMapReady has finished its one-time setup; getMapAsync runs on every onStart, so
     * later onMapReady calls skip the setup. The layout listener also uses it to avoid reading the
     * map too early.
     */
    private boolean mapInitialized = false;
    private WeatherRadarPresenter presenter;
    private TouchableFrameLayout touchableFrameLayout;
    private GifImageView mapImageOverlay;
    private MapView mapView;
    /**
     * Last dialog shown, kept so a second layer or settings request is ignored while it is still
     * visible.
     */
    @Nullable
    private DialogFragment pendingFragment = null;
    /**
     * Stops a second activity launch from repeated taps; set when a launch starts and cleared in
     * onPause.
     */
    private boolean hasPendingActivityLaunch = false;
    /**
     * Layer currently on screen, assigned only by the setOverlay methods; the touch quick-switch
     * and the tile reuse logic read it.
     */
    private WeatherRadarPresenter.Layer activeLayer;
    @Nullable
    private WeatherConditionsPresenter conditionsPresenter;
    private RadarConditionsViewHolder conditionsView;
    /**
     * Animated GIF currently in mapImageOverlay; it is recycled when replaced or when the fragment
     * is destroyed.
     */
    private GifDrawable activeImageOverlay;
    /**
     * Loops the progress bar in step with the GIF; cancelled when replaced or destroyed and ended
     * when a tile overlay takes over.
     */
    private ValueAnimator activeImageProgressAnimator;
    private ProgressBar progressBar;
    private ScaleVisibilityAnimator progressBarVisibilityAnimator;
    private FloatingActionButton actionButton;
    private GoogleMap map;
    /**
     * Tile overlay currently on the map; it is hidden, not removed, while a GIF plays, so it can
     * be shown again cheaply.
     */
    private TileOverlay activeTileOverlay;
    /**
     * Real playback time of one GIF loop in milliseconds, after the slowed playback speed is taken
     * into account.
     */
    private int activeImageOverlayDuration;
    private ViewGroup radarRootView;

    /**
     * With a null channel id the arguments bundle stays empty, which later selects the resolved
     * channel and turns conditions on.
     */
    public static WeatherRadarFragment newInstance(@Nullable String channelId) {
        WeatherRadarFragment f = new WeatherRadarFragment();
        Bundle bundle = new Bundle();
        if (channelId != null) {
            bundle.putString(ARG_CHANNEL_ID, channelId);
        }
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        setHasOptionsMenu(true);

        WeatherModule weatherModule = MobileLocalNews.getWeatherModule();
        ChannelManager.Mutable<WeatherContentChannel> weatherManager = MobileLocalNews.getPushModule().getPushManager().weatherManager;
        OkNetwork radarNetwork = MobileLocalNews.getNetworkService();

        RadarProvider radarProvider = weatherModule.getRadarProvider();
        // Fails fast with IllegalStateException if the configured provider is not the Wsi variant,
        // since only that one supplies the radar service used below.
        Preconditions.checkState(radarProvider instanceof RadarProvider.Wsi, "Unable to run WSI Radar with a non-wsi radar provider");
        WeatherRadarInteractor.Impl interactor = new WeatherRadarInteractor.Impl(
                ((RadarProvider.Wsi) radarProvider).getRadarService(),
                radarNetwork
        );

        WeatherContentChannel contentChannel = getChannelForRadar(weatherModule, weatherManager);

        presenter = new WeatherRadarPresenter(
                contentChannel,
                interactor,
                RadarSettings.Preferences.from(activity)
        );

        // conditions are only shown when no specific channel was requested
        boolean doConditions = Strings.isNullOrEmpty(getArguments().getString(ARG_CHANNEL_ID));
        conditionsView.setShowing(doConditions);
        if (doConditions) {
            conditionsPresenter = new WeatherConditionsPresenter(
                    new ConditionsInteractor.Impl(
                            weatherModule.getDiscovery(),
                            weatherModule.getService()
                    ),
                    weatherModule.getState());
            // The conditions presenter is created and attached only in this branch; everywhere
            // else a null conditionsPresenter means conditions are off, so long-press and the
            // conditions click do nothing.
            conditionsPresenter.attach(conditionsView);
        }

        presenter.attachView(this);
    }

    /**
     * Uses the channel named in the arguments only when the weather manager tracks it; otherwise,
     * including when no id was given or the id is no longer tracked, it falls back to WeatherUtils
     * resolving a channel from the weather state.
     */
    private WeatherContentChannel getChannelForRadar(WeatherModule weatherModule,
                                                     ChannelManager.Mutable<WeatherContentChannel> weatherManager) {
        final WeatherContentChannel channel;

        final String channelId = getArguments().getString(ARG_CHANNEL_ID);
        if (!Strings.isNullOrEmpty(channelId) && weatherManager.isTrackingChannel(channelId)) {
            Preconditions.checkNotNull(channelId, "Cannot start radar for null channel");
            Preconditions.checkState(weatherManager.isTrackingChannel(channelId), "Cannot create radar for non cached channel, use active constructor");
            channel = (WeatherContentChannel) weatherManager.getSubscription(channelId).channel;
        } else {
            channel = WeatherUtils.resolveWeatherContentChannel(weatherModule.getState(), weatherManager);
        }
        return channel;
    }

    /**
     * Detaches both presenters; either may be null if the fragment is detached before
     * onActivityCreated ran.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (presenter != null) {
            presenter.detachView();
        }

        if (conditionsPresenter != null) {
            conditionsPresenter.detach();
        }
    }


    /**
     * MapView state is saved into its own nested bundle under "mapViewSaveState", which
     * onCreateView reads back and hands to mapView.onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle mapState = new Bundle(outState);
        mapView.onSaveInstanceState(mapState);

        outState.putBundle("mapViewSaveState", mapState);
        super.onSaveInstanceState(outState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and caches its views. Also wires the layer button and the conditions
        // holder, and restores map state.
        radarRootView = (ViewGroup) inflater.inflate(R.layout.fragment_weather_radar, container, false);

        touchableFrameLayout = (TouchableFrameLayout) radarRootView.findViewById(R.id.touchableFrame);
        mapImageOverlay = (GifImageView) radarRootView.findViewById(R.id.map_overlay);
        mapView = (MapView) radarRootView.findViewById(R.id.mapview);
        progressBar = (ProgressBar) radarRootView.findViewById(R.id.animation_progress);
        AppThemeTinter themeTinter = MobileLocalNews.getAppThemeTinter();
        progressBar.setProgressDrawable(
                themeTinter.tintDrawable(
                        progressBar.getProgressDrawable()));
        progressBarVisibilityAnimator = new ScaleVisibilityAnimator(progressBar);
        legend = (ImageView) radarRootView.findViewById(R.id.legend);
        actionButton = (FloatingActionButton) radarRootView.findViewById(R.id.action_button);
        actionButton.setColorFilter(themeTinter.tintFilter());
        actionButton.setRippleColor(themeTinter.getColor());

        FloatingActionButton mapLayerButton = (FloatingActionButton) radarRootView.findViewById(R.id.layer_button);
        mapLayerButton.setColorFilter(themeTinter.tintFilter());
        mapLayerButton.setRippleColor(themeTinter.getColor());
        // presenter is created later in onActivityCreated, so a click before then is ignored.
        mapLayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    presenter.changeLayerRequested();
                }
            }
        });

        GoogleMapMarkerManager markerManager = new GoogleMapMarkerManager(mapView);
        RadarConditionsView radarConditionsView = (RadarConditionsView) radarRootView.findViewById(R.id.conditions_widget);
        // The conditions holder wraps the widget and a marker manager for the map view; its
        // listener callbacks arrive in onConditionsClick and onSelectLocationClick.
        conditionsView = new RadarConditionsViewHolder(
                radarConditionsView,
                markerManager
        );
        conditionsView.setListener(this);


        // Touches seen by the frame are forwarded to observedTouchEvent, which drives the drag
        // quick-switch.
        touchableFrameLayout.setObserver(this);
        // A size change alters the visible region without any camera move, so bounds are
        // recomputed here; the check keeps onCameraMove from reading a map that is not ready.
        touchableFrameLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Timber.d("onLayoutChange");
                if (mapInitialized && map != null) {
                    Timber.d("onLayoutChange converted to onCameraChange");
                    onCameraMove();
                }
            }
        });

        // savedInstanceState is null on a first launch, so the map starts with no saved state.
        Bundle mapViewSaveState = (savedInstanceState != null) ? savedInstanceState.getBundle("mapViewSaveState") : null;
        // MapView needs its own onCreate before any other lifecycle call or getMapAsync.
        mapView.onCreate(mapViewSaveState);

        FloatingAwareBehavior.enableInset(radarRootView.findViewById(R.id.radar_control_root));

        return radarRootView;
    }


    /**
     * Requests the map on every start; onMapReady then refreshes the bounds each time but does the
     * one-time setup only once.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (mapView != null) {
            mapView.getMapAsync(this);
        }
    }

    /**
     * Re-resolves the channel on each resume so a channel change made elsewhere is picked up;
     * passes false here, whereas onActivityResult passes true after an explicit selection.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();

            if (presenter != null) {
                WeatherModule weatherModule = MobileLocalNews.getWeatherModule();
                ChannelManager.Mutable<WeatherContentChannel> weatherManager = MobileLocalNews.getPushModule().getPushManager().weatherManager;
                WeatherContentChannel contentChannel = getChannelForRadar(weatherModule, weatherManager);
                presenter.changeChannel(contentChannel, false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }

        // Clearing the guard here lets the user open the conditions or location screen again after
        // coming back.
        hasPendingActivityLaunch = false;
    }

    /**
     * Releases map and animation resources: removes the long-click listener, stops the progress
     * animator and frees the GIF's native memory.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }

        if (map != null) {
            map.setOnMapLongClickListener(null);
        }

        if (activeImageProgressAnimator != null) {
            activeImageProgressAnimator.cancel();
        }
        if (activeImageOverlay != null) {
            activeImageOverlay.recycle();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * Adds a settings item that always shows in the action bar, with its icon tinted to the app
     * theme; nothing is added when the fragment has no activity.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        FragmentActivity context = getActivity();
        if (context != null) {
            Drawable globeIcon = ContextCompat.getDrawable(context, R.drawable.icon_menu_settings);
            globeIcon.setColorFilter(MobileLocalNews.getAppThemeTinter().invertibleColorFilter());
            menu.add(Menu.NONE,
                    R.id.weather_radar_settings,
                    Menu.NONE,
                    R.string.weather_fragment_radar_settings)
                    .setIcon(globeIcon)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * The settings item asks the presenter to open map settings, which comes back through
     * openMapSettings; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled;
        if (id == R.id.weather_radar_settings) {
            handled = true;
            presenter.openMapSettings();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected SubcategoryType getSubcatType() {
        return SubcategoryType.RADAR;
    }

    /**
     * The first call turns off compass, rotate, tilt, zoom controls and my-location, hooks camera
     * moves and long-press, and tells the presenter the map is ready. Every call then pushes fresh
     * bounds and re-registers the inset handler.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        map = googleMap;

        if (!mapInitialized) {
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setRotateGesturesEnabled(false);
            map.getUiSettings().setTiltGesturesEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.setOnCameraMoveListener(this);
            // Turning off my-location can throw SecurityException when location permission is
            // missing; it is logged and setup continues.
            try {
                map.setMyLocationEnabled(false);
            } catch (SecurityException ignored) {
                Timber.w("Attempting to disable location in MapView requested location permission");
            }
            map.getUiSettings().setMyLocationButtonEnabled(false);
            if (presenter != null) {
                presenter.mapFinishedInitialization();
            }

            // Long-press moves the conditions widget to the pressed point, with haptic feedback,
            // only when conditions are enabled.
            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                    if (conditionsPresenter != null) {
                        mapView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        conditionsPresenter.setLocation(latLng, true);
                    }
                }
            });

            mapInitialized = true;
        }

        // Sends the current bounds right away so the presenter can load an overlay for the first
        // view without waiting for a camera move.
        onCameraMove();


        // Floating inset changes become top and bottom map padding, so the map's own UI and camera
        // centre avoid the floating controls.
        FloatingAwareBehavior.enableInset(mapView, new FloatingAwareBehavior.InsetApplier() {
            @Override
            public void onApplyInset(@NotNull View target, boolean appear, int top, int bottom) {
                map.setPadding(0, top, 0, bottom);
            }
        });
    }

    /**
     * Swaps the animated radar for the static radar while a finger drags, and back when it lifts.
     * Example: with ANIMATED_RADAR active, the first ACTION_MOVE stores ANIMATED_RADAR in
     * preScrollLayer and requests RADAR. Once activeLayer reads RADAR, ACTION_UP clears
     * preScrollLayer, sends the final bounds and requests ANIMATED_RADAR again. Later MOVE events
     * in the same drag do nothing because preScrollLayer is already set.
     */
    @Override
    public void observedTouchEvent(MotionEvent event) {
        if (event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP: {
                    if (preScrollLayer != null && WeatherRadarPresenter.Layer.RADAR.equals(activeLayer)) {
                        Timber.d("Quick switch from radar back to animated radar");

                        preScrollLayer = null;
                        // Bounds are pushed before switching back so the new animation is built
                        // for where the drag ended.
                        onCameraMove();
                        presenter.setActiveLayer(WeatherRadarPresenter.Layer.ANIMATED_RADAR);
                    }
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    if (preScrollLayer == null && WeatherRadarPresenter.Layer.ANIMATED_RADAR.equals(activeLayer)) {
                        Timber.d("Quick switch from animated to regular radar");

                        preScrollLayer = WeatherRadarPresenter.Layer.ANIMATED_RADAR;
                        presenter.setActiveLayer(WeatherRadarPresenter.Layer.RADAR);
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Non-null only between a drag that started the quick-switch and the finger lifting.
     */
    WeatherRadarPresenter.Layer preScrollLayer = null;

    /**
     * Builds WeatherOverlayBounds from the visible region and the viewport size in dp, then hands
     * them to the presenter. The northeast corner projects to about (width, 0) and the southwest
     * to (0, height) in screen pixels, so their x and y give the viewport size. Example: at
     * density 2.0 with the southwest corner at y 1600 and the northeast at x 1080, height is 800
     * and width is 540. The map must already be set, which the callers ensure.
     */
    @Override
    public void onCameraMove() {
        // Camera and layout callbacks can arrive after detach, when getResources would fail and no
        // presenter call is wanted.
        if (getActivity() == null) {
            Timber.d("ignoring onCameraChange that occurred while we were detached");
            return;
        }


        CameraPosition cameraPosition = map.getCameraPosition();
        Projection projection = map.getProjection();
        LatLngBounds latLngBounds = projection.getVisibleRegion().latLngBounds;
        Point topLeft = projection.toScreenLocation(latLngBounds.northeast);
        Point bottomRight = projection.toScreenLocation(latLngBounds.southwest);

        float scale = getResources().getDisplayMetrics().density;
        int viewportHeight = Math.round(Math.abs(bottomRight.y) / scale);
        int viewportWidth = Math.round(Math.abs(topLeft.x) / scale);
        Timber.d("onCameraChange %s", cameraPosition.target);

        currentDisplayBounds = WeatherOverlayBounds.builder()
                .minLatitude(latLngBounds.southwest.latitude)
                .minLongitude(latLngBounds.southwest.longitude)
                .maxLatitude(latLngBounds.northeast.latitude)
                .maxLongitude(latLngBounds.northeast.longitude)
                .viewportHeight(viewportHeight)
                .viewportWidth(viewportWidth)
                .build();

        presenter.mapPositionChanged(currentDisplayBounds);
    }

    /**
     * Opens current conditions at most once until the next onPause, and only when conditions are
     * enabled.
     */
    @Override
    public void onConditionsClick() {
        if (!hasPendingActivityLaunch) {
            if (conditionsPresenter != null) {
                hasPendingActivityLaunch = true;
                conditionsPresenter.openCurrentConditions();
            }
        }
    }

    /**
     * Starts channel selection with request code 1, which onActivityResult checks; repeat taps
     * while a launch is pending are logged and dropped.
     */
    @Override
    public void onSelectLocationClick() {
        if (!hasPendingActivityLaunch) {
            FragmentActivity context = getActivity();

            if (context != null) {
                hasPendingActivityLaunch = true;
                Intent intent = ChannelSelectionActivity.newIntent(context);
                startActivityForResult(intent, 1);
            }
        } else {
            Timber.i("ignoring onSelectLocationClick because an activity launch is already in progress");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The selection screen reports a chosen channel through a resource id used as the result
        // code; any other result, including cancel, leaves the channel unchanged.
        if (requestCode == 1 && resultCode == R.id.channel_selection_activity_channel_selected) {
            Timber.i("looks like a channel was selected, forcing update");
            ChannelManager.Mutable<WeatherContentChannel> weatherManager = MobileLocalNews.getPushModule().getPushManager().weatherManager;
            WeatherModule weatherModule = MobileLocalNews.getWeatherModule();
            presenter.changeChannel(getChannelForRadar(weatherModule, weatherManager), true);
        }
    }

    /**
     * Layer codes are built from layer.name() in showLayersForSelection, so valueOf maps them
     * back; a code that matches no layer makes valueOf throw IllegalArgumentException.
     */
    @Override
    public void onPrimaryLayerChanged(@NotNull MapLayerPreferenceFragment fragment, @NotNull MapLayerPreferenceFragment.Layer layer) {
        presenter.setActiveLayer(WeatherRadarPresenter.Layer.valueOf(layer.getCode()));
    }

    /**
     * The layer picker here is built only with primary layers, and any secondary-layer callback is
     * treated as an illegal state.
     */
    @Override
    public void onSecondaryLayerChanged(@NotNull MapLayerPreferenceFragment fragment, @NotNull Set<MapLayerPreferenceFragment.SelectableLayer> layers) {
        throw new IllegalStateException("No secondary layers should exist for Radar");
    }

    @Override
    public void onMapTypeChanged(@NotNull MapSettingsPreferenceFragment fragment, @NotNull MapType type) {
        presenter.updateMapType(type);
    }

    @Override
    public void onOpacityChanged(@NotNull MapSettingsPreferenceFragment fragment, float opacity) {
        presenter.updateOpacity(opacity);
    }

    /**
     * Centres the map at zoom 7 when the map is ready and moves the conditions widget too, passing
     * false where a long-press passes true. The latitude and longitude are unboxed, so null values
     * would throw.
     */
    @Override
    public void setLocation(Double latitude, Double longitude) {
        if (map != null) {
            CameraUpdate cameraUpdate =
                    CameraUpdateFactory.newLatLngZoom(
                            new LatLng(
                                    latitude,
                                    longitude
                            ),
                            7.0F);
            map.moveCamera(cameraUpdate);
        }

        if (conditionsPresenter != null) {
            conditionsPresenter.setLocation(new LatLng(latitude, longitude), false);
        }
    }

    /**
     * Builds picker entries from the presenter's layers in the order given, dropping any without a
     * display name, and preselects the active layer.
     */
    @Override
    public void showLayersForSelection(List<WeatherRadarPresenter.Layer> layers, WeatherRadarPresenter.Layer activeLayer) {
        // Only one dialog at a time; a request while the last one is visible is logged and
        // ignored.
        if (pendingFragment == null || !pendingFragment.isVisible()) {
            BiMap<WeatherRadarPresenter.Layer, String> inverted = LAYER_NAME_MAP.inverse();
            ImmutableList.Builder<MapLayerPreferenceFragment.Layer> builder = ImmutableList.builder();
            for (WeatherRadarPresenter.Layer layer : layers) {
                String name = inverted.get(layer);
                if (!Strings.isNullOrEmpty(name)) {
                    builder.add(new MapLayerPreferenceFragment.Layer(name, layer.name()));
                }
            }
            ImmutableList<MapLayerPreferenceFragment.Layer> mapLayers = builder.build();


            int index = -1;
            for (int i = 0, mapLayersSize = mapLayers.size(); i < mapLayersSize; i++) {
                MapLayerPreferenceFragment.Layer candidate = mapLayers.get(i);
                if (candidate.getCode().equals(activeLayer.name())) {
                    index = i;
                    break;
                }
            }

            // An active layer not in the list leaves index at -1, so the first entry is
            // preselected. For example, while ANIMATED_RADAR plays, the first listed layer is
            // selected, because ANIMATED_RADAR has no display name.
            index = Math.max(0, index);
            FragmentActivity activity = getActivity();
            // getDimension returns pixels as a float; the cast drops the fraction.
            int height = (int) activity.getResources().getDimension(R.dimen.map_layer_selector_height);
            MapLayerPreferenceFragment.Builder dialogBuilder =
                    MapLayerPreferenceFragment.bottomDialogBuilder(index, mapLayers);
            dialogBuilder.setHeightPx(height);
            pendingFragment = dialogBuilder.build();
            pendingFragment.show(getChildFragmentManager(), MAP_LAYER_PICKER_TAG);
        } else {
            Timber.i("Ignoring showLayersForSelection while there is already a dialog on screen");
        }
    }

    /**
     * Shows an animated GIF layer: hides any tile overlay, decodes the image data at one third
     * speed with the chosen opacity, and loops the progress bar over one real-time cycle. If
     * decoding throws IOException, the tile overlay stays hidden and the previous GIF and
     * activeLayer stay as they were.
     */
    @Override
    public void setOverlay(WeatherRadarPresenter.Layer layer, WeatherImageOverlay overlay, float opacity) {
        if (activeTileOverlay != null) {
            activeTileOverlay.setVisible(false);
        }

        try {
            GifDrawable previousImageOverlay = activeImageOverlay;
            activeImageOverlay = new GifDrawable(overlay.getImageData());
            activeImageOverlay.setSpeed(.33f);
            // Opacity 0..1 is scaled to alpha 0..255; for example 0.5 gives 127.
            activeImageOverlay.setAlpha((int) ((opacity * 255)));

            // The new drawable is installed before the old one is recycled, so the image view
            // never draws a recycled GIF.
            mapImageOverlay.setImageDrawable(activeImageOverlay);
            if (previousImageOverlay != null) {
                previousImageOverlay.recycle();
            }

            // Dividing by the playback speed gives wall-clock time; a 3000 ms GIF at 0.33 speed
            // gives 9091 ms, which becomes the progress bar maximum and the animator duration.
            activeImageOverlayDuration = Math.round(((float) activeImageOverlay.getDuration()) / .33f);
            progressBar.setMax(activeImageOverlayDuration);
            progressBar.setSecondaryProgress(activeImageOverlayDuration);
            if (activeImageProgressAnimator != null) {
                activeImageProgressAnimator.cancel();
            }
            activeImageProgressAnimator = ValueAnimator.ofInt(0, activeImageOverlayDuration);
            activeImageProgressAnimator.setDuration(activeImageOverlayDuration);
            // The animator restarts forever from 0 so the bar keeps pace with the looping GIF;
            // DecelerateInterpolator makes the bar fill fast at first and slow near the end.
            activeImageProgressAnimator.setRepeatCount(ValueAnimator.INFINITE);
            activeImageProgressAnimator.setRepeatMode(ValueAnimator.RESTART);
            activeImageProgressAnimator.setInterpolator(new DecelerateInterpolator(2f));
            activeImageProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progressBar.setProgress((int) animation.getAnimatedValue());
                }
            });
            activeImageProgressAnimator.start();
            activeImageOverlay.start();
            activeLayer = layer;
        } catch (IOException e) {
            Timber.e(e, "Error playing gif");
        }
    }

    /**
     * Shows a tile layer: stops and hides any GIF first, then reuses the hidden tile overlay when
     * possible or replaces it.
     */
    @Override
    public void setOverlay(WeatherRadarPresenter.Layer layer, WeatherTileOverlay overlay, float opacity) {
        if (activeImageOverlay != null) {
            if (activeImageProgressAnimator != null) {
                activeImageProgressAnimator.end();
            }
            activeImageOverlay.stop();
            activeImageOverlay.setVisible(false, true);
            activeImageOverlay.setAlpha(0);
        }

        //If we're switching from animated RADAR to RADAR, we can simply toggle visible
        if (WeatherRadarPresenter.Layer.ANIMATED_RADAR
                .equals(activeLayer)
                && WeatherRadarPresenter.Layer.RADAR
                .equals(layer) && activeTileOverlay != null) {
            Timber.d("Unhiding layer");
            activeTileOverlay.setVisible(true);

        }else if (layer.equals(activeLayer) && activeTileOverlay != null) {
            // The same layer is being reapplied, so the existing overlay is shown again rather
            // than rebuilt.
            Timber.d("Unhiding layer");
            activeTileOverlay.setVisible(true);
        } else {
            // Any other layer change removes the old overlay from the map and adds a new one built
            // from the given data and opacity.
            if (activeTileOverlay != null) {
                Timber.d("Removing layer");
                activeTileOverlay.remove();
            }
            activeTileOverlay = attachWeatherOverlay(map, overlay, opacity);
        }
        activeLayer = layer;
    }

    /**
     * Shows the legend image for layers that have one and hides the legend view for the rest.
     */
    @Override
    public void showLegend(WeatherRadarPresenter.Layer layer) {

        Integer drawableId = LAYER_TO_LEGEND_MAP.get(layer);
        if (drawableId != null) {
            Drawable legendDrawable = ResourcesCompat.getDrawable(getResources(), drawableId, getActivity().getTheme());
            legend.setVisibility(View.VISIBLE);
            legend.setImageDrawable(legendDrawable);
        } else {
            legend.setVisibility(View.GONE);
        }
    }

    /**
     * The delayed transition animates the button appearing. The click listener clears itself
     * before requesting ANIMATED_RADAR, so a quick second tap cannot send the request again before
     * the presenter swaps the button.
     */
    @Override
    public void showStartAnimatedRadarButton() {
        TransitionManager.beginDelayedTransition(radarRootView);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setImageDrawable(
                ContextCompat.getDrawable(getActivity(), R.drawable.icon_radar_play));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == actionButton) {
                    actionButton.setOnClickListener(null);
                }
                presenter.setActiveLayer(WeatherRadarPresenter.Layer.ANIMATED_RADAR);
            }
        });
    }

    /**
     * Same pattern as the start button, but the click requests the static RADAR layer, which
     * pauses the animation.
     */
    @Override
    public void showPauseAnimatedRadarButton() {
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setImageDrawable(
                ContextCompat.getDrawable(getActivity(), R.drawable.icon_radar_pause));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == actionButton) {
                    actionButton.setOnClickListener(null);
                }
                presenter.setActiveLayer(WeatherRadarPresenter.Layer.RADAR);
            }
        });
    }

    /**
     * Resets the icon to play so the button is in its start state if it is shown again.
     */
    @Override
    public void hideActionButton() {
        TransitionManager.beginDelayedTransition(radarRootView);
        actionButton.setVisibility(View.GONE);

        actionButton.setImageDrawable(
                ContextCompat.getDrawable(getActivity(), R.drawable.icon_radar_play));
    }

    /**
     * Opens the map settings sheet with the current type and opacity; its changes come back
     * through onMapTypeChanged and onOpacityChanged.
     */
    @Override
    public void openMapSettings(MapType mapType, float opacity) {
        if (pendingFragment == null || !pendingFragment.isVisible()) {
            pendingFragment = MapSettingsPreferenceFragment
                    .bottomDialog(mapType, opacity)
                    .build();

            pendingFragment.show(getChildFragmentManager(), MAP_SETTINGS_PICKER_TAG);
        } else {
            Timber.i("Ignoring openMapSettings request while a dialog is already on screen");
        }
    }

    @Override
    public void hideError() {
    }

    /**
     * Shows the presenter's message as a short toast.
     */
    @Override
    public void showError(String errorMessage) {
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Map type is applied only once the map exists, while opacity goes to whichever overlays
     * exist. Opacity 0.7 gives GIF alpha 178 and tile transparency 0.3, since tile overlays use
     * transparency, the inverse of opacity.
     */
    @Override
    public void configureMap(MapType mapType, float opacity) {
        if (map != null) switch (mapType) {
            case STANDARD:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case HYBRID:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case SATELLITE:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
        }

        if (activeImageOverlay != null) {
            activeImageOverlay.setAlpha((int) (255 * opacity));
        }
        if (activeTileOverlay != null) {
            activeTileOverlay.setTransparency(1 - opacity);
        }
    }

    @Override
    public void hideProgress() {
        // ScaleVisibilityAnimator animates the progress bar in and out instead of switching
        // visibility at once.
        progressBarVisibilityAnimator.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        // Resets the bar to 0 before showing it, so it does not show a leftover value.
        progressBar.setProgress(0);
        progressBarVisibilityAnimator.setVisibility(View.VISIBLE);
    }

    /**
     * Adds a tile overlay at z-index 1 that fades tiles in; transparency is 1 minus opacity, as in
     * configureMap.
     */
    private TileOverlay attachWeatherOverlay(GoogleMap googleMap, WeatherTileOverlay overlayData, float opacity) {
        WeatherOverlayTileProvider tileProvider = new WeatherOverlayTileProvider(getActivity(), overlayData);
        TileOverlay tileOverlay = googleMap.addTileOverlay(
                new TileOverlayOptions()
                        .fadeIn(true)

                        .tileProvider(tileProvider)
                        .visible(true)
                        .transparency(1 - opacity)
                        .zIndex(1F));

        return tileOverlay;
    }
}
