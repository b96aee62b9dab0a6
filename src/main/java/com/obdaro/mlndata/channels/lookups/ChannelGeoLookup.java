package com.obdaro.mlndata.channels.lookups;

import com.obdaro.mlndata.channels.PushChannel;

import rx.Observable;

/**
 * Finds the channels of a place, nearest first.
 */
public interface ChannelGeoLookup<T extends PushChannel> {
	/**
	 * Matches come one channel at a time, so a caller wanting a list must collect the stream.
	 */
	Observable<T> lookupChannelByGeo(double latitude, double longitude);
}
