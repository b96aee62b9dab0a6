/*
 * Models each row of the weather location list as either the one automatic entry or a channel the
 * user manages. For each row it answers which weather channel it shows, what kind it is, its push
 * state and whether it is the active selection. Callers pass the shared CurrentWeatherState and
 * the channel manager into every query, so rows hold no channel objects; a Managed row looks its
 * channel up by id on each call. Only Managed rows report themselves as movable or removable in
 * the list.
 */
package com.obdaro.android.mln.app.ui.weather.stream.items

import com.obdaro.android.mln.app.data.CurrentWeatherState
import com.obdaro.mlndata.channels.ChannelManager
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.ixrotor.android.mln.streams.adapter.StreamData

sealed class WeatherLocationStreamData : StreamData, StreamData.RouterRemovable, StreamData.Movable {

    abstract fun getChannel(state: CurrentWeatherState, manager: ChannelManager<WeatherContentChannel>) : WeatherContentChannel
    abstract fun getChannelType(state: CurrentWeatherState) : Type
    abstract fun getPushState(manager: ChannelManager<WeatherContentChannel>) : PushState
    abstract fun isManaged(manager: ChannelManager<WeatherContentChannel>) : Boolean
    abstract fun isSelected(state: CurrentWeatherState) : Boolean
    abstract fun setSelected(state: CurrentWeatherState, manager: ChannelManager<WeatherContentChannel>)

    /**
     * Movable and removable are true for Managed rows and false for Static rows.
     */
    override fun isMovable() = this is Managed
    override fun isRemovable() = this is Managed

    enum class PushState { DISABLED, ON, OFF }
    enum class Type { MANAGED, RESOLVED, DEFAULT }

    /**
     * The automatic row shows the resolved location channel when one exists, else the default
     * channel, and counts as selected whenever the user has not activated a channel by id.
     */
    class Static : WeatherLocationStreamData() {
        override fun getChannel(state: CurrentWeatherState, manager: ChannelManager<WeatherContentChannel>): WeatherContentChannel {
            return state.resolvedLocationChannel.or(state.defaultChannel)
        }

        /**
         * The id comes from the instance hash, so it stays stable only while the same Static
         * instance is kept.
         */
        override fun getId() = hashCode().toString()
        override fun getPushState(manager: ChannelManager<WeatherContentChannel>) = PushState.DISABLED
        override fun getChannelType(state: CurrentWeatherState): Type {
            val type = when(state.resolvedLocationChannel.isPresent) {
                true -> Type.RESOLVED
                false -> Type.DEFAULT
            }
            return type
        }

        override fun isManaged(manager: ChannelManager<WeatherContentChannel>) = false
        override fun isSelected(state: CurrentWeatherState) = !state.userActivatedChannelId.isPresent
        override fun setSelected(state: CurrentWeatherState, manager: ChannelManager<WeatherContentChannel>) {
            state.activateResolvedLocationChannel()
        }
    }

    /**
     * isWxPushEnabled is a flag fixed when the row is built, while the channel's own push flag is
     * read from the manager on every call.
     */
    class Managed(val channelId: String, private val isWxPushEnabled: Boolean) : WeatherLocationStreamData() {

        override fun getId() = channelId
        override fun getChannelType(state: CurrentWeatherState) = Type.MANAGED

        override fun getPushState(manager: ChannelManager<WeatherContentChannel>): PushState {
            val sub = getSubscription(manager)
            // Order matters: an existing subscription reports ON before any flag is checked.
            // Subscribed with isWxPushEnabled false gives ON; unsubscribed with it false gives
            // DISABLED; unsubscribed with both flags true gives OFF.
            return when {
                sub.isSubscribed -> PushState.ON
                !isWxPushEnabled || !sub.channel.isPushEnabled -> PushState.DISABLED
                else -> PushState.OFF
            }
        }

        override fun getChannel(state: CurrentWeatherState, manager: ChannelManager<WeatherContentChannel>): WeatherContentChannel {
            return getSubscription(manager).channel
        }

        /**
         * Unlike the channel-based queries, this does not throw for an unknown id; it only reports
         * whether the manager tracks it.
         */
        override fun isManaged(manager: ChannelManager<WeatherContentChannel>): Boolean {
            return manager.isTrackingChannel(channelId)
        }

        /**
         * When no channel is user-activated, orNull yields null, which never equals the non-null
         * channelId, so the row is not selected.
         */
        override fun isSelected(state: CurrentWeatherState) = state.userActivatedChannelId.orNull() == channelId
        override fun setSelected(state: CurrentWeatherState, manager: ChannelManager<WeatherContentChannel>) {
            state.setChannelToActive(getSubscription(manager).channel)
        }

        /**
         * Every channel-based query goes through this lookup, so a channel the manager no longer
         * holds makes those calls throw IllegalStateException rather than return null.
         */
        private fun getSubscription(manager: ChannelManager<WeatherContentChannel>): ChannelManager.UserSubscription<WeatherContentChannel> {
            val sub = manager.getSubscription(channelId)
            if(sub == null)
                throw IllegalStateException("Unable to find managed channel $channelId in weather channel manager")
            else
                return sub
        }
    }
}
