/*
 * Presents one weather location row. On creation it resolves the location's channel id and asks
 * the interactor for alert conditions. The interactor answers through onAlertConditions, which
 * caches the result and shows it if a view is attached. attachView replays the push state, cached
 * conditions and current weather state, then follows weather state updates until detach. When the
 * channel id changes, syncWeatherState drops the old conditions and requests new ones. The push
 * state shown is forced OFF while main push is off.
 */
package com.obdaro.android.mln.app.ui.weather.stream.items

import com.obdaro.android.mln.app.data.CurrentWeatherState
import com.obdaro.android.mln.app.data.ObservableWeatherState
import com.obdaro.android.mln.app.interactor.WeatherAlertConditionsInteractor
import com.obdaro.android.mln.app.interactor.WeatherAlertConditionsInteractor.AlertConditions
import com.obdaro.android.mln.app.interactor.WeatherAlertConditionsInteractor.OnAlertConditions
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherLocationStreamData.PushState
import com.obdaro.mlndata.channels.ChannelManager
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

import rx.Subscription

class WeatherLocationPresenter(
    private val data: WeatherLocationStreamData,
    private val state: ObservableWeatherState,
    private val manager: ChannelManager<WeatherContentChannel>,
    private val conditionInteractor: WeatherAlertConditionsInteractor
) : ListPresenter<WeatherLocationPresenter.View>, OnAlertConditions {

    /**
     * attachView sets this and detach clears it. Every use is a null-safe call, so updates made
     * without a view are dropped, and the next attach replays them from stored state.
     */
    private var viewRef: View? by WeakRef<View>(null)
    /**
     * Null means no answer has arrived yet, or the answer was discarded after a channel change.
     */
    private var conditions: AlertConditions? = null

    /**
     * This is the channel the cached conditions belong to, and syncWeatherState compares against
     * it.
     */
    private var channelId: String

    /**
     * It defaults to false, so an ON push state shows as OFF until refreshPushState reports that
     * main push is enabled.
     */
    private var isMainPushEnabled = false
    private var stateUpdateSub: Subscription? = null

    init {
        // Unlike syncWeatherState, this doesn't catch an IllegalStateException from getChannel, so
        // one would escape the constructor.
        channelId = data.getChannel(state, manager).id
        refreshConditionData()
    }

    fun setAsSelectedLocation() {
        data.setSelected(state, manager)
        // isNewSelection is true here and false when syncWeatherState replays the selection.
        viewRef?.setSelected(true, true)
    }

    fun refreshConditionData() {
        conditionInteractor.requestAlertConditions(data.getChannel(state, manager).id, this)
    }

    fun setPushEnabled(enabled: Boolean) {
        // Only Managed data has a channelId the view can subscribe. Other kinds skip that call but
        // still resync the shown state.
        when (data) {
            is WeatherLocationStreamData.Managed -> viewRef?.setChannelSubscribed(data.channelId, enabled)
            else -> Unit
        }
        syncPushState()
    }

    fun checkPushEnabled() {
        viewRef?.checkPushEnabled()
    }

    fun refreshPushState(isMainEnabled: Boolean) {
        isMainPushEnabled = isMainEnabled
        // For unmanaged data the flag is only stored. It takes effect on the next attach or
        // setPushEnabled.
        if (data.isManaged(manager)) {
            syncPushState()
        }
    }

    override fun attachView(view: View): Unit = view.run {
        viewRef = this
        syncPushState()
        syncConditions(conditions)
        syncWeatherState(state)
        // This drops any earlier subscription, so calling attach twice without detach doesn't
        // leave two streams feeding the view.
        stateUpdateSub?.unsubscribe()
        // onBackpressureLatest keeps only the newest state when updates outpace the subscriber.
        // retry resubscribes after an error, so one failure doesn't end the updates.
        stateUpdateSub = state.asObservable.onBackpressureLatest()
            .retry().subscribe { syncWeatherState(it) }
    }

    override fun detach() {
        viewRef = null
        stateUpdateSub?.unsubscribe()
        stateUpdateSub = null
    }

    override fun getViewType(): Class<View> = View::class.java

    override fun onAlertConditions(alertConditions: AlertConditions) {
        conditions = alertConditions
        viewRef?.syncConditions(conditions)
    }

    /**
     * A null clears with no message and ServiceError clears with its message. Result fills the
     * view and the temperature, converted to the state's current unit.
     */
    private fun View.syncConditions(conditions: AlertConditions?): Unit = when {
        conditions == null -> clearConditions(null)
        conditions is AlertConditions.ServiceError -> clearConditions(conditions.message)
        conditions is AlertConditions.Result -> {
            setConditions(
                conditions.updateTime,
                conditions.description,
                conditions.icon,
                conditions.alertTitle
            )
            setTemperature(conditions.getTemp(state.temperatureUnit))
        }
        else -> Unit
    }

    private fun syncWeatherState(state: CurrentWeatherState) {
        viewRef?.setSelected(data.isSelected(state), false)
        // A failing lookup counts as no channel here. Location info is then skipped, but the
        // selection and temperature still update.
        val channel = try {
            data.getChannel(state, manager)
        } catch (e: IllegalStateException) {
            null
        }
        if (channel != null) {
            // If the id goes from "a" to "b", the stale conditions are dropped and cleared from
            // the view before a new request starts for "b".
            if (channel.id != channelId) {
                channelId = channel.id
                conditions = null
                viewRef?.syncConditions(null)
                refreshConditionData()
            }
            viewRef?.setLocationInfo(
                channel.name, channel.id,
                data.getChannelType(state)
            )
        }
        // This recomputes the temperature from the cached conditions, so a unit change in the
        // state shows without a new request.
        val result = conditions as? AlertConditions.Result
        result?.let { viewRef?.setTemperature(it.getTemp(state.temperatureUnit)) }
    }

    private fun syncPushState() {
        var pushState = data.getPushState(manager)
        // ON with main push disabled shows OFF. Every other state passes through unchanged.
        if (pushState == PushState.ON && !isMainPushEnabled) {
            pushState = PushState.OFF
        }
        viewRef?.setPushState(pushState)
    }

    interface View {
        fun setConditions(updateTime: Long, description: String, iconUrl: String, alert: String?)
        fun setChannelSubscribed(channelId: String, isSubscribed: Boolean)
        fun checkPushEnabled()
        fun setLocationInfo(channelName: String?, channelId: String, type: WeatherLocationStreamData.Type)
        fun setPushState(state: PushState)
        fun setTemperature(temperature: Int)
        fun setSelected(isSelected: Boolean, isNewSelection: Boolean)
        fun clearConditions(error: String?)
    }

    class Factory(
        private val state: ObservableWeatherState,
        private val manager: ChannelManager<WeatherContentChannel>,
        private val service: WeatherService
    ) : StreamAdapter.PresenterFactory<WeatherLocationStreamData, View, WeatherLocationPresenter> {
        /**
         * Each presenter gets its own interactor, while all of them share the state, manager and
         * service.
         */
        override fun createPresenter(data: WeatherLocationStreamData) =
            WeatherLocationPresenter(
                data, state, manager,
                WeatherAlertConditionsInteractor.Impl(service)
            )

        override fun canCreate(data: WeatherLocationStreamData): Boolean = true
    }
}
