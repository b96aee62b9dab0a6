/*
 * Adds, reorders and removes channels by editing the base manager's shared channelMap,
 * userChannelMap and ordering directly, then calling syncConfigChanges to persist the user
 * channels; the listener hears only of subscribed channels appearing or disappearing.
 */
package com.obdaro.mlndata.channels.managers;

import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.PushChannel;
import com.obdaro.mlndata.channels.users.UserChannel;
import com.obdaro.mlndata.channels.utils.JsonRepo;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MutableUserChannelManager<T extends PushChannel>
	extends UserChannelManager<T>
	implements ChannelManager.Mutable<T> {

	public MutableUserChannelManager(@NotNull JsonRepo<List<UserChannel>> channelStore,
									 @NotNull List<T> channels,
									 @NotNull List<UserChannel> seededUserChannels,
									 @Nullable List<String> seededOrdering) {
		super(channelStore, channels, seededUserChannels, seededOrdering);
	}

	/**
	 * With no UserChannel record the new channel reads as unsubscribed, so the store is rewritten
	 * but the listener is not notified.
	 */
	@Override public void addChannel(@NotNull T channel) {
		final String newId = channel.getId();
		if (channelMap.containsKey(newId)) {
			throw new IllegalStateException("Unable to add channel that is already managed");
		}
		channelMap.put(newId, channel);
		//Does not add any UserChannel definition
		ordering.add(newId);
		syncConfigChanges(false);
	}

	@Override public void addChannel(@NotNull T channel, boolean subscribed) {
		final String newId = channel.getId();
		if (channelMap.containsKey(newId)) {
			throw new IllegalStateException("Unable to add channel that is already managed");
		}
		userChannelMap.put(newId, UserChannel.from(channel, subscribed));
		channelMap.put(newId, channel);
		ordering.add(newId);
		// The notify flag equals subscribed, so an unsubscribed addition is persisted silently.
		syncConfigChanges(subscribed);
	}

	@Override public void moveChannel(@NotNull String channelId, int newIndex) {
		int oldIndex = ordering.indexOf(channelId);
		if (oldIndex < 0) {
			throw new IllegalStateException("Unable to reorder unknown channel with it " + channelId);
		}
		// Remove-then-insert shifts later entries: moving a in [a,b,c] to index 2 gives [b,c],
		// then [b,c,a]; newIndex must fit the shortened list or ArrayList throws.
		if (oldIndex != newIndex) {
			ordering.remove(oldIndex);
			ordering.add(newIndex, channelId);
			syncConfigChanges(false);
		}
	}

	@Override @NotNull public T removeChannel(@NotNull String channelId) {
		T channel = channelMap.remove(channelId);
		if (channel == null) {
			throw new IllegalArgumentException("Unable to remove untracked channel with id " + channelId);
		}
		ordering.remove(channelId);
		UserChannel userChannel = userChannelMap.remove(channelId);
		// A channel with no UserChannel record skips syncConfigChanges entirely; otherwise the
		// listener hears of it only if it was subscribed.
		if(userChannel != null) {
			syncConfigChanges(userChannel.isUserSubscribed);
		}
		return channel;
	}
}
