/*
 * Runs the weather-location onboarding flow: asking for location permission, fetching the device
 * location, then searching for nearby weather channels, with the first result becoming the
 * selected channel. Control moves from requestLocationPermission or complete, through
 * getPermission, onPermissionResult, getLocation, onLocation and getChannels, to onChannelsFound.
 * Each step sets a loading flag before its request and clears it in the callback. userIntent
 * records whether the user asked to finish; while it is ENDING, each terminal callback calls the
 * view's complete. The view may be absent between detach and attachView, so every call to it is
 * null-safe, and attachView replays the state.
 */
package com.obdaro.android.mln.app.onboarding

import android.location.Location

import com.obdaro.android.mln.app.onboarding.interactor.ChannelSearchInteractor
import com.obdaro.android.mln.app.onboarding.interactor.LocationInteractor
import com.obdaro.android.mln.app.onboarding.interactor.PermissionInteractor
import com.obdaro.android.mln.app.onboarding.interactor.PermissionState
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

import timber.log.Timber

/**
 * Manages the business logic for the weather location onboarding screen.
 * Orchestrates the fragment and gathering requested data.
 */
class OnboardingWeatherLocationPresenter(
        private val channelSearch: ChannelSearchInteractor,
        private val locationLookup: LocationInteractor,
        permissionInteractor: PermissionInteractor
) : ChannelSearchInteractor.Receiver, LocationInteractor.Receiver, PermissionInteractor.Receiver {

    /**
     * Permission state is read from this interactor on every access, and it also receives
     * requestPermission callbacks.
     */
    private val permissionInteractor by CheckedWeakRef(permissionInteractor)

    private var viewRef: View? by WeakRef(null)

    private var userIntent: UserIntent = UserIntent.IDLE
    /**
     * Computed on each read rather than cached, so checks always see the interactor's current
     * state.
     */
    private val permissionState: PermissionState
        get() {
            return permissionInteractor.permissionState()
        }
    private var isLoadingChannels = false
    private var isLoadingLocation = false
    private var location: Location? = null
    private var nearbyList: List<WeatherContentChannel> = emptyList()

    private var enableAlerts: Boolean = false
    private var selectedChannel: WeatherContentChannel? = null

    /**
     * Pushes the current selection and loading indicator to a newly attached view. If the user
     * already asked to finish, it completes at once unless a permission answer is pending or a
     * granted lookup is still loading. For example, with permission DENIED and no loads running,
     * both flags are false and complete is called.
     */
    fun attachView(view: View) {
        viewRef = view
        view.setSelected(selectedChannel)
        publishLoadingState()

        when (userIntent) {
            UserIntent.ENDING -> {
                val showing = isLoadingLocation || isLoadingChannels
                val waitingForResponse = permissionState == PermissionState.REQUESTED
                val waitingForLocation = permissionState == PermissionState.GRANTED && showing
                if (!waitingForResponse && !waitingForLocation) view.complete()
            }
            else -> {}
        }
    }

    /**
     * Also cancels both pending lookups, so no results are delivered after the view goes away.
     */
    fun detach() {
        viewRef = null
        locationLookup.cancel()
        channelSearch.cancel()
    }

    /**
     * NONE starts a permission request and GRANTED goes straight to the location lookup. Any other
     * state, such as REQUESTED, starts nothing, but the button is still disabled.
     */
    fun requestLocationPermission() {
        when (permissionState) {
            PermissionState.NONE -> getPermission()
            PermissionState.GRANTED -> getLocation()
            else -> {}
        }
        viewRef?.disableLocationButton()
    }

    /**
     * If permission was never asked for, the request is made first, and completion then comes from
     * onPermissionResult or later callbacks. In every other state the view completes right away.
     */
    fun complete() {
        userIntent = UserIntent.ENDING
        when (permissionState) {
            PermissionState.NONE -> getPermission()
            else -> viewRef?.complete()
        }
    }

    /**
     * Precondition: permission state must be NONE, otherwise this throws.
     */
    private fun getPermission() {
        if (permissionState != PermissionState.NONE)
            throw IllegalStateException("Attempted to request permission when a request was already made")
        Timber.d("Get permission")
        permissionInteractor.requestPermission(this)
        publishLoadingState()
    }

    /**
     * Precondition: permission must be GRANTED, otherwise this throws. The loading flag is set
     * before the request so that attachView sees a lookup in progress.
     */
    private fun getLocation() {
        if (permissionState != PermissionState.GRANTED)
            throw IllegalStateException("Attempted to request location without having permission")
        Timber.d("getLocation")
        isLoadingLocation = true
        publishLoadingState()
        locationLookup.getLocation(this)
    }

    private fun getChannels(location: Location) {
        Timber.d("getChannels(%s)", location)
        isLoadingChannels = true
        publishLoadingState()
        channelSearch.searchByGeo(location, this)
    }

    /**
     * The indicator reflects only whether the user is ending, not the loading flags.
     */
    private fun publishLoadingState() {
        viewRef?.showLoading(userIntent == UserIntent.ENDING)
    }

    /**
     * The last argument is always the first nearby channel, even when selectedChannel differs from
     * it.
     */
    fun publishUpdate() {
        viewRef?.publishUpdate(
                location,
                selectedChannel,
                enableAlerts,
                nearbyList.firstOrNull()
        )
    }

    /**
     * An empty list gives a null selection. When ending, the view completes without updating the
     * selection.
     */
    override fun onChannelsFound(channels: List<WeatherContentChannel>) {
        nearbyList = channels
        isLoadingChannels = false
        val selection: WeatherContentChannel? = nearbyList.firstOrNull()
        Timber.d("onChannelsFound(${channels.size}) - $selection")
        when (userIntent) {
            UserIntent.IDLE -> {
                viewRef?.setSelected(selection)
                selectedChannel = selection
            }
            UserIntent.CHOOSING -> {
                viewRef?.setSelected(selection)
                selectedChannel = selection
            }
            UserIntent.ENDING -> viewRef?.complete()
        }
        publishLoadingState()
    }

    /**
     * The location is stored even when null. A null location stops the chain and only completes
     * the view when the user is ending.
     */
    override fun onLocation(location: Location?) {
        this.location = location
        isLoadingLocation = false
        Timber.d("onLocation - $location")
        if (location != null) {
            getChannels(location)
        } else when (userIntent) {
            UserIntent.CHOOSING -> {
                // Nothing to do while the user is still choosing
            }
            UserIntent.ENDING -> viewRef?.complete()
            else -> {}
        }
    }

    /**
     * The granted path calls getLocation, which throws unless permissionState already reports
     * GRANTED when this callback arrives.
     */
    override fun onPermissionResult(granted: Boolean) {
        Timber.d("onPermissionResult($granted)")
        when (granted) {
            true -> {
                getLocation()
            }
            false -> when (userIntent) {
                UserIntent.ENDING -> viewRef?.complete()
                else -> {}
            }
        }
        when (userIntent) {
            UserIntent.CHOOSING -> {
            }
            else -> {}
        }
        publishLoadingState()
    }

    /**
     * Tracks what the user has asked for, and decides whether callbacks finish the screen.
     */
    private enum class UserIntent {
        IDLE, CHOOSING, ENDING
    }

    /**
     * Operations the presenter calls on its screen, always through the optional viewRef.
     */
    interface View {
        fun setSelected(channel: WeatherContentChannel?)
        fun disableLocationButton()
        fun showLoading(isLoading: Boolean)
        fun complete()
        fun publishUpdate(
                location: Location?,
                selectedChannel: WeatherContentChannel?,
                enableAlerts: Boolean,
                resolvedChannel: WeatherContentChannel?
        )
    }

}
