/*
 * Drives a weather location list: it fills a view with at most one tutorial card plus one managed
 * entry per tracked channel subscription. It turns the view's remove, move, accept and dismiss
 * gestures into changes on the push manager's weather channel manager and the current weather
 * state. Tutorial visibility lives in the ViewOptions flags, which dismissing, removing or
 * answering a tutorial clears. The view is set by attach and cleared by detach, so later calls
 * still change channel state but skip view updates.
 */
package com.obdaro.android.mln.app.ui.weather

import com.obdaro.android.mln.app.data.CurrentWeatherState
import com.obdaro.android.mln.app.ui.weather.stream.items.TutorialStreamData
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherLocationStreamData
import com.obdaro.android.mln.application.permission.PermissionManager
import com.obdaro.android.mln.application.permission.PermissionManager.Permission
import com.obdaro.android.mln.application.permission.PermissionManager.Permission.LOCATION
import com.obdaro.android.mln.application.permission.PermissionManager.Permission.Status
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.StreamData
import com.ixrotor.android.mln.streams.adapter.StreamRouter
import timber.log.Timber

class WeatherLocationListPresenter(
        private val isWxPushEnabled: Boolean,
        private val pushManager: PushManager,
        private val weatherState: CurrentWeatherState,
        private val options: ViewOptions,
        permissionManager: PermissionManager)
    : StreamRouter.Remover, StreamRouter.Mover, StreamRouter.Acceptor, PermissionManager.OnPermissionStatusListener {

    /**
     * A getter, so the weather manager is read from pushManager again on every access.
     */
    private val channelManager get() = pushManager.weatherManager
    /**
     * Read through WeakRef and may come back null; attach then treats location permission as
     * DENIED, and acceptData logs and returns.
     */
    private val permissionManager: PermissionManager? by WeakRef(permissionManager)
    private var viewRef: View? by WeakRef<View>(null)

    /**
     * Attaches the view and fills it with the tutorial and the tracked locations
     */
    fun attach(view: View) {
        viewRef = view
        val permStatus = permissionManager?.getPermissionStatus(LOCATION) ?: Status.DENIED

        // Branch order picks one tutorial: the location prompt wins over the alert notice. For
        // example, shouldShowLocation true with status UNASKED shows REQUEST_LOCATION even when
        // push and shouldShowAlert are both true.
        when {
            this.options.shouldShowLocation
                    && (permStatus in listOf(PermissionManager.Permission.Status.UNASKED, PermissionManager.Permission.Status.DENIED)) -> view.setTutorial(TutorialStreamData.REQUEST_LOCATION)
            this.isWxPushEnabled
                    && this.options.shouldShowAlert ->
                view.setTutorial(TutorialStreamData.INFORM_ALERTS)
            else ->
                view.setTutorial(null)
        }

        // Every entry carries the presenter-wide isWxPushEnabled flag, not a per-channel one.
        view.setWeatherLocations(channelManager.allSubscriptions.map {
            WeatherLocationStreamData.Managed(it.channel.id, isWxPushEnabled)
        })
    }

    /**
     * Called to clean up references
     */
    fun detach() {
        viewRef = null
    }

    fun addChannel(channel: WeatherContentChannel) {
        val location = WeatherLocationStreamData.Managed(channel.id, isWxPushEnabled)
        // Only untracked channels are added, so no channel is tracked twice. Push for it is on
        // only when all three flags hold; global push on, weather push on, channel push off gives
        // false.
        if (!channelManager.isTrackingChannel(channel.id)) {
            channelManager.addChannel(channel,
                    pushManager.isPushEnabled and
                            this.isWxPushEnabled and
                            channel.isPushEnabled)
            weatherState.setChannelToActive(channel)
            viewRef?.addLocation(location)
        }
        // Runs for already-tracked channels too, so picking one that is tracked just activates and
        // focuses its existing entry.
        weatherState.setChannelToActive(channel)
        viewRef?.focusLocation(location)
    }

    override fun removeData(data: StreamData) {
        when {
            data == TutorialStreamData.REQUEST_LOCATION -> {
                options.shouldShowLocation = false
                viewRef?.setTutorial(null)
            }
            data == TutorialStreamData.INFORM_ALERTS -> {
                options.shouldShowAlert = false
                viewRef?.setTutorial(null)
            }
            // check(false) always fails, so removing a Static entry throws IllegalStateException.
            data is WeatherLocationStreamData.Static ->
                check(false) { "The Nearby location should never be removed" }
            data is WeatherLocationStreamData.Managed -> {
                channelManager.removeChannel(data.channelId)
                viewRef?.removeLocation(data)
                // If the removed channel was the one the user activated, the resolved location
                // channel becomes active instead.
                if (weatherState.userActivatedChannelId.orNull() == data.channelId) {
                    weatherState.activateResolvedLocationChannel()
                }
            }
        }
    }

    override fun moveData(source: StreamData, target: StreamData) {
        // Both casts throw ClassCastException unless each item is a Managed entry.
        source as WeatherLocationStreamData.Managed
        target as WeatherLocationStreamData.Managed

        require(channelManager.isTrackingChannel(source.channelId)) {
            "Channel ${source.channelId} is not being tracked in $channelManager"
        }

        // The source is moved to the target's current index; indexOf returns -1 when the target is
        // not tracked, which the check rejects.
        val newIndex = channelManager.indexOf(target.channelId)
        check(newIndex > -1) {
            "Channel ${target.channelId} is not being tracked in $channelManager"
        }

        // The manager is reordered before the view, so the view follows the stored order.
        channelManager.moveChannel(source.channelId, newIndex)
        viewRef?.moveLocations(source, target)
    }

    override fun acceptData(data: StreamData) {
        val permissionManager = this.permissionManager ?: let {
            Timber.w(Throwable(),"Attempting to request permission after context was cleaned up")
            return
        }

        when(data) {
            TutorialStreamData.REQUEST_LOCATION -> {
                // Skips a new request while this listener already has one in progress.
                if (!permissionManager.isRequesting(this))
                    permissionManager.requestPermission(
                            LOCATION,
                            this
                    )
            }
            TutorialStreamData.INFORM_ALERTS -> {
                // Accepting the alert notice just hides it, the same as dismissing it.
                options.shouldShowAlert = false
                viewRef?.setTutorial(null)
            }
            else -> {
                throw IllegalArgumentException("Unable to accept anything other than TutorialStreamData")
            }
        }
    }

    override fun dismissData(data: StreamData) {
        when(data) {
            TutorialStreamData.REQUEST_LOCATION -> {
                options.shouldShowLocation = false
                viewRef?.setTutorial(null)
            }
            TutorialStreamData.INFORM_ALERTS -> {
                options.shouldShowAlert = false
                viewRef?.setTutorial(null)
            }
            else -> {
                throw IllegalArgumentException("Unable to dismiss anything other than TutorialStreamData")
            }
        }
    }

    /**
     * Receives the outcome of the request made in acceptData.
     */
    override fun onPermissionStatus(permission: Permission, status: Status) {
        require(permission == LOCATION) {
            "Permission status was updated for an unknown permission type $permission"
        }
        // Any outcome, granted or not, hides the location prompt for good; only GRANTED asks the
        // view to refresh the resolved location.
        options.shouldShowLocation = false
        viewRef?.setTutorial(null)

        if (status == Status.GRANTED) {
            viewRef?.updateResolvedLocation()
        }
    }

    interface View {
        fun setWeatherLocations(locations: List<WeatherLocationStreamData>)
        fun removeLocation(victim: WeatherLocationStreamData)
        fun addLocation(location: WeatherLocationStreamData)
        fun updateResolvedLocation()
        fun setTutorial(tutorial: TutorialStreamData?)
        fun moveLocations(source: WeatherLocationStreamData, onto: WeatherLocationStreamData)
        fun focusLocation(data: WeatherLocationStreamData)
    }

    /**
     * Flags for which tutorials may still be shown
     */
    interface ViewOptions {
        var shouldShowAlert: Boolean
        var shouldShowLocation: Boolean
    }
}
