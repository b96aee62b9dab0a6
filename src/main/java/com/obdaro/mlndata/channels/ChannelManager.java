package com.obdaro.mlndata.channels;

import com.obdaro.mlndata.channels.users.UserChannel;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps a set of push channels in display order with the user's subscription to each.
 */
public interface ChannelManager<T extends PushChannel> {

	/**
	 * The manager calls this listener back through OnSubscriptionChangedListener when a change
	 * alters what the push service must be sent.
	 */
	void setListener(OnSubscriptionChangedListener listener);

	/**
	 * @throws IllegalStateException for a channel the manager does not track
	 */
	void setSubscribed(@NotNull String channelId, boolean isSubscribed);

	boolean isSubscribed(@NotNull String channelId);

	/**
	 * A tracked channel need not be subscribed. UserSubscription carries the two facts separately.
	 */
	boolean isTrackingChannel(@NotNull String channelId);

	/** the channel's display position, -1 when untracked */
	int indexOf(@NotNull String channelId);

	/** null for a channel the manager does not track */
	@Nullable
	UserSubscription<T> getSubscription(String channelId);

	/** every tracked channel, in display order */
	@NotNull
	List<UserSubscription<T>> getAllSubscriptions();

	/** the user's subscription records, as sent to the push service */
	List<UserChannel> getUserChannels();

	/**
	 * Told when a change alters what the push service must be sent.
	 */
	interface OnSubscriptionChangedListener {
		void onSubscriptionChanged();
	}

	/**
	 * A manager whose channels the user can add, move and remove.
	 */
	interface Mutable<T extends PushChannel> extends ChannelManager<T> {
		void addChannel(@NotNull T channel);

		void addChannel(@NotNull T channel, boolean subscribed);

		/**
		 * newIndex is a display position, in the same terms that indexOf returns.
		 */
		void moveChannel(@NotNull String channelId, int newIndex);

		@NotNull
		T removeChannel(@NotNull String channelId);
	}

	/**
	 * A channel with the user's subscription to it.
	 */
	class UserSubscription<T extends PushChannel> {
		/**
		 * Both fields are final, so a subscription change takes a new UserSubscription rather than
		 * an edit of this one.
		 */
		@NotNull public final T channel;
		public final boolean isSubscribed;

		public UserSubscription(@NotNull T channel, boolean isSubscribed) {
			this.channel = channel;
			this.isSubscribed = isSubscribed;
		}
	}
}
