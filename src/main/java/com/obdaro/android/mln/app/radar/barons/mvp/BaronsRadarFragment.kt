/*
 * Shows a weather radar map with buttons for animation and layer choice, and an optional
 * current-conditions widget. Views and the map manager are built in onCreateView, the presenters
 * in onActivityCreated, and BaronsLayerPresenter is attached in onStart and detached in onStop.
 * The presenter drives the screen through the View callbacks such as setMapCenter, setAnimating
 * and openLayerSelection. User input goes back to it through the listeners wired in
 * setListeningToViews and through the picker dialog callbacks. Lifecycle events are passed to both
 * the WeatherMapView and mapManager.mapExt, and two fields, hasPendingActivityLaunch and
 * pendingDialog, keep repeated taps from opening duplicate screens.
 */
package com.obdaro.android.mln.app.radar.barons.mvp

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.bradanor.velocityweather.Map.WeatherMap
import com.bradanor.velocityweather.Map.WeatherMapView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.ChannelSelectionActivity
import com.obdaro.android.mln.app.data.CurrentWeatherState
import com.obdaro.android.mln.app.interactor.ConditionsInteractor
import com.obdaro.android.mln.app.interactor.WeatherStateInteractor
import com.obdaro.android.mln.app.radar.RadarProvider
import com.obdaro.android.mln.app.radar.barons.BaronsLayer
import com.obdaro.android.mln.app.radar.barons.BaronsMapManager
import com.obdaro.android.mln.app.radar.conditions.GoogleMapMarkerManager
import com.obdaro.android.mln.app.radar.conditions.RadarConditionsView
import com.obdaro.android.mln.app.radar.conditions.RadarConditionsViewHolder
import com.obdaro.android.mln.app.radar.conditions.WeatherConditionsPresenter
import com.obdaro.android.mln.app.radar.settings.MapLayerPreferenceFragment
import com.obdaro.android.mln.app.radar.settings.MapSettingsPreferenceFragment
import com.obdaro.android.mln.app.radar.settings.MapType
import com.obdaro.android.mln.app.radar.settings.RadarSettings
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment
import com.obdaro.android.tools.view.ScaleVisibilityAnimator
import com.obdaro.mlndata.content.SubcategoryType
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.ixrotor.android.mln.views.behavior.FloatingAwareBehavior
import com.ixrotor.android.mln.views.utils.AppThemeTinter

import timber.log.Timber

class BaronsRadarFragment : SubcategoryBaseFragment(), RadarConditionsView.ConditionsListener,
    MapLayerPreferenceFragment.OnLayerChangeListener, MapSettingsPreferenceFragment.OnMapSettingsChangedListener,
    BaronsLayerPresenter.View, WeatherMap.OnWeatherMapLongClickListener {

    companion object {
        @JvmStatic
        fun newInstance(channelId: String? = null): BaronsRadarFragment {
            // An arguments bundle is always set, even when channelId is null, so onActivityCreated
            // reads a missing key as null rather than finding no arguments at all. A non-null id
            // locks the location and turns the conditions widget off.
            return BaronsRadarFragment().apply {
                val args = Bundle()
                channelId?.let { args.putString(ARGS_LOCKED_CHANNEL_ID, it) }
                this.arguments = args
            }
        }

        private const val MAP_LAYER_PICKER_TAG = "MAP_LAYER_PICKER_TAG"
        private const val MAP_SETTINGS_PICKER_TAG = "MAP_SETTINGS_PICKER_TAG"
        /**
         * The map view's own saved state is nested under this key in a separate bundle, so its
         * entries don't mix with the fragment's.
         */
        private const val SS_MAP_SAVED_STATE = "SS_MAP_SAVED_STATE"
        private const val ARGS_LOCKED_CHANNEL_ID = "ARGS_KEY_LOCKED_LOCATION"
    }

    private val theme: AppThemeTinter = MobileLocalNews.getAppThemeTinter()

    private lateinit var animationProgressBar: ProgressBar
    private lateinit var progressVisibilityAnimator: ScaleVisibilityAnimator
    private lateinit var layerSelectButton: FloatingActionButton
    private lateinit var animationButton: FloatingActionButton
    private lateinit var mapView: WeatherMapView
    private lateinit var mapManager: BaronsMapManager
    private lateinit var presenter: BaronsLayerPresenter
    private lateinit var conditionsViewHolder: RadarConditionsViewHolder

    private var conditionsPresenter: WeatherConditionsPresenter? = null
    /**
     * Set when the channel selection or current conditions screen is launched, and cleared in
     * onPause. Several taps made before the new screen covers this one therefore start only one
     * launch.
     */
    private var hasPendingActivityLaunch: Boolean = false
    /**
     * The last picker dialog shown. Both the layer picker and the settings picker check it, so
     * only one of them can be visible at a time.
     */
    private var pendingDialog: DialogFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_barons_weather, container, false)
        // Both floating buttons and the progress drawable take the app theme tint, so they match
        // the rest of the themed UI.
        animationButton = root.requireById(R.id.action_button)
        animationButton.setColorFilter(theme.tintFilter())
        animationButton.rippleColor = theme.color
        layerSelectButton = root.requireById(R.id.layer_button)
        layerSelectButton.setColorFilter(theme.tintFilter())
        layerSelectButton.rippleColor = theme.color
        animationProgressBar = root.requireById(R.id.animation_progress)
        animationProgressBar.progressDrawable.setColorFilter(theme.tintFilter())
        progressVisibilityAnimator = ScaleVisibilityAnimator(animationProgressBar)

        mapView = root.requireById(R.id.radar_view)
        // On a first creation there is no saved bundle, and the map gets null, which is its normal
        // fresh start.
        val mapInstanceState = savedInstanceState?.getBundle(SS_MAP_SAVED_STATE)
        mapView.onCreate(mapInstanceState)
        // Markers are placed on the inner Google MapView found inside the WeatherMapView layout,
        // not on the wrapper itself.
        val markerManager =
            GoogleMapMarkerManager(mapView.requireById<MapView>(R.id.wm_WeatherMapView_GoogleMapView))
        mapManager = BaronsMapManager(mapView, animationProgressBar)
        conditionsViewHolder =
            RadarConditionsViewHolder(root.requireById(R.id.conditions_widget), markerManager)
        // Only the top and bottom insets from floating elements reach the map's padding; the left
        // and right padding are always 0.
        FloatingAwareBehavior.enableInset(mapView, object : FloatingAwareBehavior.InsetApplier {
            override fun onApplyInset(view: View, insetEnabled: Boolean, top: Int, bottom: Int) {
                mapManager.mapExt.setPadding(0, top, 0, bottom)
            }
        })
        FloatingAwareBehavior.enableInset(
            root.requireById<View>(R.id.radar_control_root),
            FloatingAwareBehavior.PAD_NO_CLIP
        )
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val lockedLocationUuid: String? = arguments?.getString(ARGS_LOCKED_CHANNEL_ID)
        val weatherModule = MobileLocalNews.getWeatherModule()
        val weatherManager = MobileLocalNews.getPushModule().pushManager.weatherManager

        // Throws IllegalStateException unless the configured radar provider is the Barons one, so
        // this screen can't be built with any other radar.
        val productConfig =
            checkNotNull(weatherModule.radarProvider as? RadarProvider.Barons) { "Unable to create Barons Radar Fragment without a Barons Radar Provider" }.productConfig

        presenter = BaronsLayerPresenter(
            productConfig, RadarSettings.Preferences.from(requireContext()),
            WeatherStateInteractor.Impl(weatherModule.state as CurrentWeatherState, weatherManager), lockedLocationUuid
        )
        // With no locked location the conditions presenter is created and the widget shown.
        // Otherwise conditionsPresenter stays null, and each later use checks for that.
        if (lockedLocationUuid == null) {
            Timber.i("enabling current conditions because we are not locking the location")
            val discovery = ConditionsInteractor.Impl(weatherModule.discovery, weatherModule.service)
            conditionsPresenter = WeatherConditionsPresenter(discovery, weatherModule.state as CurrentWeatherState)
            conditionsViewHolder.isShowing = true
        } else {
            Timber.i("disabling current conditions and marker because the location is locked")
            conditionsViewHolder.isShowing = false
        }
        // Must run after isShowing is set, because setListeningToViews reads it to decide whether
        // to register the long-click and conditions listeners.
        setListeningToViews(true)
    }

    override fun onStart() {
        super.onStart()
        presenter.attach(this)
        conditionsPresenter?.attach(conditionsViewHolder)
    }

    override fun onResume() {
        super.onResume()
        // The manager's map extension and the map view both need each lifecycle step, and this
        // fragment forwards it to them in the same order every time.
        mapManager.mapExt.onResume()
        mapView.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val mapSavedInstanceState = Bundle()
        mapView.onSaveInstanceState(mapSavedInstanceState)
        outState.putBundle(SS_MAP_SAVED_STATE, mapSavedInstanceState)
    }

    override fun onPause() {
        super.onPause()
        mapManager.mapExt.onPause()
        mapView.onPause()
        // Reaching onPause means a launched screen has covered this one, or the user has left, so
        // new launches are allowed again when the fragment returns.
        hasPendingActivityLaunch = false
    }

    override fun onStop() {
        super.onStop()
        presenter.detach()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapManager.mapExt.onDestroy()
        mapView.onDestroy()
        // Listeners are cleared here as well as the map being destroyed, so the buttons and map
        // callbacks no longer point at this fragment.
        setListeningToViews(false)
        conditionsViewHolder.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 matches the one used in openLocationSelect. The result code is compared
        // with a resource id that the channel selection screen returns.
        if (requestCode == 1 && resultCode == R.id.channel_selection_activity_channel_selected) {
            Timber.i("forcing channel update because a channel was selected")
            presenter.requestMapCenterUpdate()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // With no context the menu item is not added at all.
        val context = context ?: return
        val image = ContextCompat.getDrawable(context, R.drawable.icon_menu_settings)
        // In the chain below the warning is logged only when menu is null or add returns null.
        // Otherwise setShowAsAction returns Unit, which is not null.
        image?.setColorFilter(theme.invertibleColorFilter())

        (menu?.add(
            Menu.NONE,
            R.id.weather_radar_settings,
            Menu.NONE,
            R.string.weather_fragment_radar_settings
        ))
            ?.setIcon(image)
            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            ?: Timber.w(Throwable(), "onCreateOptionsMenu was called with a null menu")
    }

    /**
     * For the settings item the presenter is asked to configure the map, but false is returned, so
     * the event is not marked as consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.weather_radar_settings -> {
                presenter.configureMap()
                false
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The zoom is always 7. The conditions presenter gets the new center with false, while a long
     * press passes true.
     */
    override fun setMapCenter(center: LatLng) {
        mapManager.setViewport(center, 7f)
        conditionsPresenter?.setLocation(center, false)
    }

    override fun setPrimaryLayer(primary: BaronsLayer) {
        mapManager.setPrimaryLayer(primary)
    }

    override fun setSecondaryLayers(secondary: Set<BaronsLayer>) {
        mapManager.setSecondaryLayers(secondary)
    }

    /**
     * The button shows the opposite action, a pause icon while the radar animates and a play icon
     * when it is stopped. The progress bar is visible only while it animates.
     */
    override fun setAnimating(isAnimating: Boolean) {
        if (isAnimating) {
            progressVisibilityAnimator.visibility = View.VISIBLE
            animationButton.setImageResource(R.drawable.icon_radar_pause)
        } else {
            progressVisibilityAnimator.visibility = View.GONE
            animationButton.setImageResource(R.drawable.icon_radar_play)
        }
        mapManager.setAnimating(isAnimating)
    }

    override fun setOpacity(alpha: Float) {
        mapManager.setOpacity(alpha)
    }

    override fun setMapType(mapType: MapType) {
        mapManager.setMapType(mapType)
    }

    override fun openLocationSelect() {
        if (!hasPendingActivityLaunch) {
            // A null context returns from the method before the flag is set, so nothing launches
            // and a later call can still try.
            startActivityForResult(ChannelSelectionActivity.newIntent(context ?: return), 1)
            hasPendingActivityLaunch = true
        }
    }

    /**
     * Only a dialog that is still visible blocks a new one. A dismissed pendingDialog is simply
     * replaced.
     */
    override fun openLayerSelection(layerSelect: BaronsLayerPresenter.LayerSelectionData) {
        val pd = pendingDialog
        if (pd != null && pd.isVisible) {
            Timber.i("ignoring request to open layer selection while another request is already in progress")
        } else {
            val primaryLayers = layerSelect.primaryLayers.map { MapLayerPreferenceFragment.Layer(it.label, it.code) }
            // Each (enabled, layer) pair becomes a checkbox entry. For example, [(true, A),
            // (false, B)] gives A checked and B unchecked. A null list gives an empty set.
            val secondary = layerSelect.secondaries?.map { pair ->
                val (enabled, layer) = pair
                return@map MapLayerPreferenceFragment.SelectableLayer(layer.label, layer.code, enabled)
            }?.toSet() ?: setOf<MapLayerPreferenceFragment.SelectableLayer>()

            val dialog = MapLayerPreferenceFragment.bottomDialog(layerSelect.primaryIndex, primaryLayers) {
                // The picker height is set only when a context is present; otherwise the dialog
                // builder keeps its own default.
                context?.let { context ->
                    heightPx = context.resources.getDimension(R.dimen.map_layer_selector_height).toInt()
                }
                secondaryLayers = secondary
            }.build()
            dialog.show(childFragmentManager, MAP_LAYER_PICKER_TAG)
            pendingDialog = dialog
        }
    }

    override fun openMapSettings(mapType: MapType, opacity: Float) {
        val pd = pendingDialog
        if (pd != null && pd.isVisible) {
            Timber.i("ignoring request to open map settings while another request is already in progress")
        } else {
            // Shares the same pendingDialog guard as the layer picker, so settings can't open over
            // an open layer picker.
            val dialog = MapSettingsPreferenceFragment.bottomDialog(mapType, opacity).build()
            dialog.show(childFragmentManager, MAP_SETTINGS_PICKER_TAG)
            pendingDialog = dialog
        }
    }

    override fun getSubcatType(): SubcategoryType {
        return SubcategoryType.RADAR
    }

    /**
     * Called with true from onActivityCreated and with false from onDestroy, so each listener is
     * set once and cleared once.
     */
    private fun setListeningToViews(listening: Boolean) {
        Timber.d("Setting view listeners to enable=%s", listening)
        if (listening) {
            animationButton.setOnClickListener { presenter.toggleAnimation() }
            layerSelectButton.setOnClickListener { presenter.selectLayers() }
            // The long-click and conditions listeners are registered only when the widget is
            // showing. onWeatherMapLongClick relies on this to find a conditions presenter.
            if (conditionsViewHolder.isShowing) {
                conditionsViewHolder.listener = this
                mapManager.setOnLongClickListener(this)
            }
            // When the map reports that animation has stopped, the presenter is told too, so its
            // animation state stays in line with the map.
            mapManager.setOnAnimationChangedListener { isAnimating -> if (!isAnimating) presenter.stopAnimation() }
        } else {
            animationButton.setOnClickListener(null)
            layerSelectButton.setOnClickListener(null)
            // Clearing is unconditional; resetting a listener that was never set does no harm.
            conditionsViewHolder.listener = null
            mapManager.setOnLongClickListener(null)
            mapManager.setOnAnimationChangedListener(null)
        }
    }

    override fun onWeatherMapLongClick(location: LatLng?) {
        val conditionsPresenter =
            checkNotNull(conditionsPresenter) { "OnWeatherMapLongClick was listening for interactions when we didn't have a presenter configured" }
        mapView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        // The location may be null and is passed on as is, with true marking that it came from a
        // long press.
        conditionsPresenter.setLocation(location, true)
    }

    override fun onSelectLocationClick() {
        presenter.selectLocation()
    }

    override fun onConditionsClick() {
        // Uses the same flag as openLocationSelect, so a conditions screen and a channel selection
        // screen can't both start before onPause.
        if (!hasPendingActivityLaunch) {
            conditionsPresenter?.openCurrentConditions()
            hasPendingActivityLaunch = true
        }
    }

    override fun onMapTypeChanged(fragment: MapSettingsPreferenceFragment, mapType: MapType) {
        // Picker changes go to the presenter rather than straight to the map, which is updated
        // only through the View callbacks above.
        presenter.setMapType(mapType)
    }

    override fun onOpacityChanged(fragment: MapSettingsPreferenceFragment, opacity: Float) {
        presenter.setOpacity(opacity)
    }

    //Map Layer Picker Layer Change Callbacks
    override fun onPrimaryLayerChanged(
        preferenceFragment: MapLayerPreferenceFragment,
        selectedPrimary: MapLayerPreferenceFragment.Layer
    ) {
        // Only the layer code is passed on; the label shown in the picker is dropped.
        presenter.setPrimary(selectedPrimary.code)
    }

    override fun onSecondaryLayerChanged(
        preferenceFragment: MapLayerPreferenceFragment,
        selectedSecondaryLayers: Set<MapLayerPreferenceFragment.SelectableLayer>
    ) {
        // The whole current selection is sent each time as a list of codes, in the set's iteration
        // order.
        presenter.setSecondaryLayers(selectedSecondaryLayers.map { it.code })
    }
}

// Finds a child view of the expected type, failing with a descriptive message otherwise
private inline fun <reified T : View> View.requireById(id: Int): T =
    findViewById<View>(id) as? T
        ?: error("Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}")
