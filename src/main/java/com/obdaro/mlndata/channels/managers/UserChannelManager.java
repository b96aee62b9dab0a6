/*
 * Keeps the tracked channels, the user's per-channel subscription records and a display ordering
 * in memory, and persists the records through channelStore whenever syncConfigChanges runs. The
 * maps and ordering are package-visible so the mutable subclass can edit them, and each edit must
 * end with syncConfigChanges so the cached subscription list is dropped and the store rewritten.
 * The listener is reached through a weak reference.
 */
package com.obdaro.mlndata.channels.managers;

import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.PushChannel;
import com.obdaro.mlndata.channels.users.UserChannel;
import com.obdaro.mlndata.channels.utils.JsonRepo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserChannelManager<T extends PushChannel> implements ChannelManager<T> {
	final Map<String, T> channelMap;
	final Map<String, UserChannel> userChannelMap;
	final List<String> ordering;
	private final JsonRepo<List<UserChannel>> channelStore;
	@Nullable private List<UserSubscription<T>> cacheSubscriptionList = null;
	/**
	 * Held weakly, so a listener nothing else references stops receiving notifications once
	 * collected.
	 */
	private WeakReference<OnSubscriptionChangedListener> listenerRef = new WeakReference<>(null);

	public UserChannelManager(@NotNull JsonRepo<List<UserChannel>> channelStore,
							  @NotNull List<T> channels,
							  @NotNull List<UserChannel> seededUserChannels,
							  @Nullable List<String> seededOrdering) {
		this.channelStore = channelStore;
		// initialIds keeps channel list order and drops repeated ids; a repeated id also leaves
		// the last such channel in channelMap.
		Set<String> initialIds = new LinkedHashSet<>();
		channelMap = new HashMap<>(channels.size());
		for (T channel : channels) {
			channelMap.put(channel.getId(), channel);
			initialIds.add(channel.getId());
		}
		// Seeded user channels are kept even when no channel with that id is tracked.
		userChannelMap = new HashMap<>(seededUserChannels.size());
		for (UserChannel seededUserChannel : seededUserChannels) {
			userChannelMap.put(seededUserChannel.channelId, seededUserChannel);
		}
		// Known ids from the seeded ordering come first in seeded order, then the remaining
		// channels in list order: channels [a,b,c] with seeded [c,x,a] give [c,a,b], and unknown x
		// is dropped.
		final Set<String> existingOrder = seededOrdering == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(seededOrdering);
		ordering = new ArrayList<>(initialIds.size());
		ordering.addAll(Sets.intersection(existingOrder, initialIds));
		ordering.addAll(Sets.difference(initialIds, existingOrder));
	}

	@Override public void setListener(OnSubscriptionChangedListener listener) {
		listenerRef = new WeakReference<>(listener);
	}

	@Override public void setSubscribed(@NotNull String channelId, boolean isSubscribed) {
		T channel = channelMap.get(channelId);
		if (channel == null) {
			throw new IllegalStateException(String.format(Locale.US, "Unable to change subscription for untracked channel %s", channelId));
		}
		// Setting the current value again is a no-op, with no store write or notification.
		if (isSubscribed(channelId) != isSubscribed) {
			UserChannel userChannel = userChannelMap.get(channelId);
			final UserChannel newSub;
			if (userChannel == null) {
				//unknown userChannel, create a new one
				newSub = UserChannel.from(channel, isSubscribed);
			} else {
				//known userChannel, update it
				newSub = userChannel.subscribe(isSubscribed);
			}
			userChannelMap.put(channelId, newSub);
			syncConfigChanges(true);
		}
	}

	/**
	 * A channel with no UserChannel record counts as unsubscribed.
	 */
	@Override public boolean isSubscribed(@NotNull String channelId) {
		final UserChannel userChannel = userChannelMap.get(channelId);
		return userChannel != null && userChannel.isUserSubscribed;
	}

	@Override public boolean isTrackingChannel(@NotNull String channelId) {
		return channelMap.containsKey(channelId);
	}

	/**
	 * Returns -1 for an untracked id.
	 */
	@Override public int indexOf(@NotNull String channelId) {
		return ordering.indexOf(channelId);
	}

	/**
	 * Builds a fresh UserSubscription on each call, or returns null for an untracked channel.
	 */
	@Nullable @Override public UserSubscription<T> getSubscription(String channelId) {
		T channel = channelMap.get(channelId);
		final UserSubscription<T> sub;
		if (channel != null) {
			sub = new UserSubscription<>(channel, isSubscribed(channelId));
		} else {
			sub = null;
		}
		return sub;
	}

	@NotNull @Override public List<UserSubscription<T>> getAllSubscriptions() {
		// Built lazily in ordering order and reused until syncConfigChanges clears it.
		if (cacheSubscriptionList == null) {
			final ImmutableList.Builder<UserSubscription<T>> subscriptions = ImmutableList.builder();
			for (String channelId : ordering) {
				T channel = channelMap.get(channelId);
				if (channel == null) {
					throw new IllegalStateException("channel id found in ordering with no backing channel.  Id=" + channelId);
				}
				subscriptions.add(new UserSubscription<>(channel, isSubscribed(channelId)));
			}
			cacheSubscriptionList = subscriptions.build();
		}
		return cacheSubscriptionList;
	}

	/**
	 * A snapshot in the map's hash order, not in ordering.
	 */
	@Override public List<UserChannel> getUserChannels() {
		return ImmutableList.copyOf(userChannelMap.values());
	}

	void syncConfigChanges(boolean notifyListener) {
		cacheSubscriptionList = null;
		// Saved records follow ordering; records whose ids are not in ordering, such as seeded
		// ones for untracked channels, are appended after them.
		final ImmutableList.Builder<UserChannel> orderablePrefixBuilder = ImmutableList.builder();
		//Generate the order the channels should be saved in
		for (String channelId : ordering) {
			UserChannel userChannel = userChannelMap.get(channelId);
			if (userChannel != null) {
				orderablePrefixBuilder.add(userChannel);
			}
		}
		//User channels are optional (don't need ordering), so any channels left over (for safety) are appended at the end
		if (!ordering.containsAll(userChannelMap.keySet())) {
			final Set<String> difference = Sets.difference(userChannelMap.keySet(), Sets.newHashSet(ordering));
			Iterator<String> channelItr = difference.iterator();
			while (channelItr.hasNext()) {
				String channelId = channelItr.next();
				orderablePrefixBuilder.add(userChannelMap.get(channelId));
			}
		}
		// The store is written before the listener runs, and the listener fires only when
		// notifyListener is true and its referent is still alive.
		channelStore.put(orderablePrefixBuilder.build());
		final OnSubscriptionChangedListener listener = listenerRef.get();
		if (notifyListener && listener != null) {
			listener.onSubscriptionChanged();
		}
	}
}
