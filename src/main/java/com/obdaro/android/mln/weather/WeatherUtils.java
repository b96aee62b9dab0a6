package com.obdaro.android.mln.weather;

import com.google.common.base.Optional;
import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.ChannelManager.UserSubscription;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;

/**
 * Picks the weather channel to show: the one the user chose while it is still tracked, else the
 * one found for the device's location, else the app's default.
 */
public class WeatherUtils {
	public static WeatherContentChannel resolveWeatherContentChannel(CurrentWeatherState state,
			ChannelManager<WeatherContentChannel> manager) {
		Optional<String> chosenId = state.getUserActivatedChannelId();
		if (chosenId.isPresent()) {
			// The chosen id may no longer be tracked. In that case this falls through as if
			// nothing had been chosen.
			UserSubscription<WeatherContentChannel> chosen = manager.getSubscription(chosenId.get());
			if (chosen != null) {
				return chosen.channel;
			}
		}
		// or() takes a value, so getDefaultChannel() is called even when a location channel
		// exists.
		return state.getResolvedLocationChannel().or(state.getDefaultChannel());
	}

	public static String resolveWeatherChannelId(CurrentWeatherState state) {
		// Unlike resolveWeatherContentChannel, this returns the chosen id without checking that
		// the manager still tracks it.
		return state.getUserActivatedChannelId()
				.or(state.getResolvedLocationChannel().or(state.getDefaultChannel()).getId());
	}
}
