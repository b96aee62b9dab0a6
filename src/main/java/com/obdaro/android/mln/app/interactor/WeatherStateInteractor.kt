/*
 * Resolves weather content channels: the current channel is recomputed from the weather state and
 * the channel manager on every read, and a lookup by id goes through the manager's subscription.
 */
package com.obdaro.android.mln.app.interactor

import com.obdaro.android.mln.app.data.CurrentWeatherState
import com.obdaro.android.mln.weather.WeatherUtils
import com.obdaro.mlndata.channels.ChannelManager
import com.obdaro.mlndata.channels.weather.WeatherContentChannel

interface WeatherStateInteractor {

    val currentChannel: WeatherContentChannel

    fun getChannelForId(channelId: String): WeatherContentChannel

    class Impl(
        val state: CurrentWeatherState,
        val manager: ChannelManager<WeatherContentChannel>
    ) : WeatherStateInteractor {

        override val currentChannel: WeatherContentChannel
            get() = WeatherUtils.resolveWeatherContentChannel(state, manager)

        override fun getChannelForId(channelId: String): WeatherContentChannel {
            // Requires an existing subscription for the id whose channel is a
            // WeatherContentChannel; otherwise this throws.
            return manager.getSubscription(channelId)!!.channel as WeatherContentChannel
        }
    }
}
