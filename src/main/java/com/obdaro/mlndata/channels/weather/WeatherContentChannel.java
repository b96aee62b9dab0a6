/*
 * Holds one weather location's id, name, coordinates, alert feed and push flag as immutable
 * fields, which are serialized through their Expose annotations. It reports itself to the channel
 * code as a WEATHER channel. Equality, hashing and the text form all go through PushChannels, so
 * comparisons follow that helper's rules rather than this class's own fields.
 */
package com.obdaro.mlndata.channels.weather;

import com.obdaro.mlndata.channels.PushChannel;
import com.obdaro.mlndata.channels.utils.PushChannels;
import com.obdaro.mlndata.content.ChannelType;
import com.google.gson.annotations.Expose;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A weather location: a push channel with a place and an alert feed.
 */
public class WeatherContentChannel implements PushChannel.Content, PushChannel.Location {
	@Expose
	@NotNull
	private final String id;
	@Expose
	@Nullable
	private final String name;
	@Expose
	private final double latitude;
	@Expose
	private final double longitude;
	@Expose
	@Nullable
	private final String feed;
	@Expose
	private final boolean pushEnabled;

	public WeatherContentChannel(@NotNull String id, @Nullable String name, double latitude, double longitude,
								 @Nullable String feed, boolean pushEnabled) {
		this.id = id;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.feed = feed;
		this.pushEnabled = pushEnabled;
	}

	@NotNull
	@Override
	public String getId() {
		return id;
	}

	@NotNull
	@Override
	public ChannelType getType() {
		// The type is fixed rather than stored, so it is never among the serialized fields.
		return ChannelType.WEATHER;
	}

	@Nullable
	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isPushEnabled() {
		return pushEnabled;
	}

	@Nullable
	@Override
	public String getChannelFeed() {
		return feed;
	}

	@Override
	public double getLatitude() {
		return latitude;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	@Override
	public boolean equals(Object o) {
		// Accepts any PushChannel, not only this class, so a weather channel can equal another
		// implementation that PushChannels treats as the same.
		return o instanceof PushChannel && PushChannels.areEqual(this, (PushChannel) o);
	}

	@Override
	public int hashCode() {
		// Like equals, this defers to PushChannels.
		return PushChannels.hashCode(this);
	}

	@Override
	public String toString() {
		return PushChannels.toStringHelper(this).toString();
	}
}
