package com.obdaro.mlndata.channels;

import com.obdaro.mlndata.content.ChannelType;
import com.obdaro.mlndata.content.uri.MlnUri;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A channel that can receive push notifications; the id is the key every manager and every stored
 * subscription map uses.
 */
public interface PushChannel {
	@NotNull String getId();

	@NotNull ChannelType getType();

	@Nullable String getName();

	boolean isPushEnabled();

	/**
	 * A channel tied to a geographic point, given as latitude and longitude in degrees.
	 */
	interface Location extends PushChannel {
		double getLatitude();

		double getLongitude();
	}

	interface Topic extends PushChannel {
		/**
		 * The uri used by the content API to retrieve stories.
		 *
		 * @return The uri to use for stories
		 */
		@Nullable MlnUri contentUri();
	}

	interface Content extends PushChannel {
		@Nullable String getChannelFeed();
	}
}
