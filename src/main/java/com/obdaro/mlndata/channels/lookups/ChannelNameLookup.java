package com.obdaro.mlndata.channels.lookups;

import com.obdaro.mlndata.channels.PushChannel;

import rx.Observable;

/**
 * Finds the channels whose name matches a text.
 */
public interface ChannelNameLookup<T extends PushChannel> {
	/**
	 * Each matching channel is emitted on its own; collect the stream to get a list.
	 */
	Observable<T> lookupChannelByName(String name);
}
