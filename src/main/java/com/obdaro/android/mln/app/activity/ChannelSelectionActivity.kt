/*
 * Hosts the weather location list and serves as the callback target for its presenter, for the
 * unit presenter's add action, for the search fragment and for permission requests. onCreate
 * builds the list presenter from the weather and push modules. addLocation stacks a search
 * fragment whose found channels go to the presenter. Once location permission is granted,
 * resolveCurrentLocation turns the device location into the resolved weather channel. The tutorial
 * flags and the asked-for-permission flag persist in shared preferences.
 */
package com.obdaro.android.mln.app.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentManager
import android.view.MenuItem
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.fragment.WeatherSearchFragment
import com.obdaro.android.mln.app.ui.weather.WeatherLocationListFragment
import com.obdaro.android.mln.app.ui.weather.WeatherLocationListPresenter
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherUnitPresenter
import com.obdaro.android.mln.application.CrossSubscribableActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.location.ObservableLocationService
import com.obdaro.android.mln.application.permission.PermissionManager
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * The weather locations screen: the saved locations (WeatherLocationListFragment), the unit
 * selector, and the search that adds a location. Choosing a location ends it with the
 * channel_selection_activity_channel_selected result.
 */
class ChannelSelectionActivity : CrossSubscribableActivity(), WeatherLocationListFragment.Host,
        WeatherUnitPresenter.LocationAdder, WeatherSearchFragment.OnChannelFoundListener, PermissionManager,
        WeatherLocationListPresenter.ViewOptions {

    /**
     * Assigned only in onCreate after the isExpiring check; reading it before that assignment
     * throws UninitializedPropertyAccessException.
     */
    override lateinit var presenter: WeatherLocationListPresenter
    /**
     * Belongs to the request in flight; isRequesting compares by identity, and the result handler
     * clears it so each request is answered once.
     */
    private var permissionListener: PermissionManager.OnPermissionStatusListener? = null
    /**
     * The running lookup for the current location, replaced on each resolve and unsubscribed in
     * onDestroy so no result arrives afterwards.
     */
    private var locationSubscription: Subscription? = null
    private val prefs by lazy { MobileLocalNews.getSharedPreferences(this) }

    /**
     * Defaults to true, so the tutorial shows until it is set false; apply() writes in the
     * background.
     */
    override var shouldShowAlert: Boolean
        get() = prefs.getBoolean(PREF_SHOW_ALERT, true)
        set(value) = prefs.edit().putBoolean(PREF_SHOW_ALERT, value).apply()

    override var shouldShowLocation: Boolean
        get() = prefs.getBoolean(PREF_SHOW_LOCATION, true)
        set(value) = prefs.edit().putBoolean(PREF_SHOW_LOCATION, value).apply()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here skips creating the presenter and the list fragment.
        if (isExpiring) return
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val weatherModule = MobileLocalNews.getWeatherModule()
        presenter = WeatherLocationListPresenter(weatherModule.isWeatherAlertsEnabled,
                MobileLocalNews.getPushModule().pushManager, weatherModule.state, this, this)
        // Only on first creation; after a restore the fragment manager brings the list back, and
        // replacing it would throw away its state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, WeatherLocationListFragment(), LIST_TAG)
                    .commit()
        }
    }

    override fun onDestroy() {
        locationSubscription?.unsubscribe()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun addLocation() {
        // The tag check keeps repeated taps from stacking a second search fragment; the back-stack
        // entry lets Back close it.
        if (supportFragmentManager.findFragmentByTag(SEARCH_TAG) == null) {
            supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, WeatherSearchFragment.newInstance(true), SEARCH_TAG)
                    .addToBackStack(SEARCH_TAG)
                    .commit()
        }
    }

    override fun onChannelFound(channel: WeatherContentChannel) {
        presenter.addChannel(channel)
    }

    override fun onChannelSearchComplete() {
        // INCLUSIVE pops the search entry itself as well as anything above it.
        supportFragmentManager.popBackStack(SEARCH_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    override fun resolveCurrentLocation() {
        // Without the grant this does nothing; onRequestPermissionsResult calls back here once
        // permission is given.
        if (getPermissionStatus(PermissionManager.Permission.LOCATION) != PermissionManager.Permission.Status.GRANTED) return
        val weatherModule = MobileLocalNews.getWeatherModule()
        // Dropping the previous lookup stops two lookups from racing to set the resolved channel.
        locationSubscription?.unsubscribe()
        // first() keeps only the first geo search result per location, the result is set on the
        // main thread, and failures are only logged.
        locationSubscription = ObservableLocationService(this).getLocation(5, TimeUnit.SECONDS)
                .flatMap { weatherModule.searchByGeo(it, this).first() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ weatherModule.state.setResolvedLocationChannel(it) },
                        { Timber.w(it, "Unable to resolve the current location") })
    }

    override fun onLocationSelected() {
        setResult(R.id.channel_selection_activity_channel_selected)
        finish()
    }

    /**
     * Checks only ACCESS_FINE_LOCATION, whatever permission is passed; PREF_LOCATION_ASKED
     * separates refused (DENIED) from never asked (UNASKED).
     */
    override fun getPermissionStatus(permission: PermissionManager.Permission): PermissionManager.Permission.Status = when {
        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ->
            PermissionManager.Permission.Status.GRANTED
        prefs.getBoolean(PREF_LOCATION_ASKED, false) -> PermissionManager.Permission.Status.DENIED
        else -> PermissionManager.Permission.Status.UNASKED
    }

    override fun isRequesting(listener: PermissionManager.OnPermissionStatusListener) = permissionListener === listener

    override fun requestPermission(permission: PermissionManager.Permission, listener: PermissionManager.OnPermissionStatusListener) {
        permissionListener = listener
        // Set before asking, so a refusal later reads as DENIED rather than UNASKED.
        prefs.edit().putBoolean(PREF_LOCATION_ASKED, true).apply()
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // super has already run, so request codes other than this one are left to the base class.
        if (requestCode != REQUEST_LOCATION) return
        val listener = permissionListener
        // Cleared before the callback, so a listener that asks again inside it is stored anew
        // rather than wiped.
        permissionListener = null
        val status = getPermissionStatus(PermissionManager.Permission.LOCATION)
        listener?.onPermissionStatus(PermissionManager.Permission.LOCATION, status)
        if (status == PermissionManager.Permission.Status.GRANTED) resolveCurrentLocation()
    }

    companion object {
        private const val LIST_TAG = "ChannelSelectionActivity.LIST"
        private const val SEARCH_TAG = "ChannelSelectionActivity.SEARCH"
        private const val PREF_SHOW_ALERT = "ChannelSelectionActivity.SHOW_ALERT_TUTORIAL"
        private const val PREF_SHOW_LOCATION = "ChannelSelectionActivity.SHOW_LOCATION_TUTORIAL"
        private const val PREF_LOCATION_ASKED = "ChannelSelectionActivity.LOCATION_ASKED"
        /**
         * Request code matched in onRequestPermissionsResult to recognise the location request.
         */
        private const val REQUEST_LOCATION = 3

        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, ChannelSelectionActivity::class.java)
    }
}
