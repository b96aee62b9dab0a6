package com.obdaro.mlndata.channels;

import com.obdaro.mlndata.channels.topics.TopicChannel;
import com.obdaro.mlndata.channels.users.UserChannel;
import com.obdaro.mlndata.channels.utils.JsonRepo;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.push.PushService;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.google.gson.annotations.Expose;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

import rx.Observable;
import rx.Single;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.observables.ConnectableObservable;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * Turns channel subscription changes into push service calls and keeps the last unsent request in
 * a persisted state, so it can be resent after a failure or restart.
 */
public class PushManager implements ChannelManager.OnSubscriptionChangedListener {

	public static final String MAIN_TOPIC_ID = "main-topic";

	public static Boolean isMainTopic(String channelId) {
		return channelId.equals(MAIN_TOPIC_ID);
	}

	public final ChannelManager<TopicChannel> topicManager;
	public final ChannelManager.Mutable<WeatherContentChannel> weatherManager;
	private final PublishSubject<PushUpdate> pushQueue = PublishSubject.create();
	private final CompositeSubscription pushQueueSub = new CompositeSubscription();
	private final JsonRepo<State> stateRepo;
	private final ConnectableObservable<UpdateResult> pushStatus;
	private boolean isStopped = false;

	public PushManager(ChannelManager<TopicChannel> topicManager,
					   ChannelManager.Mutable<WeatherContentChannel> weatherManager,
					   PushService pushService,
					   JsonRepo<State> stateRepo) {
		this(topicManager, weatherManager, pushService, stateRepo, 500);
	}

	public PushManager(ChannelManager<TopicChannel> topicManager,
					   ChannelManager.Mutable<WeatherContentChannel> weatherManager,
					   PushService pushService,
					   JsonRepo<State> stateRepo,
					   long debounceDelayMillis) {
		this.topicManager = topicManager;
		this.weatherManager = weatherManager;
		// Reads and writes go through a memory cache of the repo, so isPushEnabled and the pending
		// checks stay cheap.
		this.stateRepo = JsonRepo.MemCached.cache(stateRepo);

		// Both managers report changes here, and each change rebuilds one combined request from
		// both.
		topicManager.setListener(this);
		weatherManager.setListener(this);

		Observable<PushUpdate> pushTail = pushQueue.asObservable();
		if (debounceDelayMillis > 0) {
			// Bursts of changes collapse to the last update once the delay has passed quietly; a
			// delay of zero or less sends every update.
			pushTail = pushTail.debounce(debounceDelayMillis, TimeUnit.MILLISECONDS);
		}
		pushStatus = createPushQueue(pushService, pushTail);

		// Connecting before anything subscribes means updates run even with no status observers;
		// results emitted earlier are not replayed.
		pushQueueSub.add(pushStatus.connect());

		//listen for successes in the push queue and clear the pending push state record when complete
		final Subscription pushResults = pushStatus
				.onErrorResumeNext(Observable.<UpdateResult>empty())
				.subscribe(new Action1<UpdateResult>() {
					@Override
					public void call(UpdateResult updateResult) {
						if (updateResult.state == UpdateResult.State.COMPLETED) {
							State state = PushManager.this.stateRepo.get();
							// Only clears pending if it still matches the completed request; a
							// newer pending update queued meanwhile must survive.
							if (state != null && state.pending != null && state.pending.requestHash == updateResult.requestHash) {
								PushManager.this.stateRepo.put(state.completePending());
							}
						}
					}
				});
		pushQueueSub.add(pushResults);
	}

	/**
	 * Resends the pending push state (if any) to the push queue.
	 *
	 * @return true if pending state exists and an update will emit to {@link #getPushStatusStream()},
	 * false if no state transitions will occur in {@link #getPushStatusStream()}
	 */
	public boolean resendPendingUpdates() {
		State state = stateRepo.get();
		boolean hasUpdate = state != null && state.pending != null;
		if (hasUpdate) {
			pushQueue.onNext(state.pending);
		}
		return hasUpdate;
	}

	/**
	 * Drops any pending state and generates a new pending update from the channel managers regardless
	 * of whether any pending data existed.
	 *
	 * @see #resendPendingUpdates()
	 * @throws IllegalStateException if push has been stopped
	 */
	@SuppressWarnings("ConstantConditions") public void forceUpdate() {
		// Keeps the enabled flag but drops pending, so onSubscriptionChanged always sees a hash
		// mismatch and always queues a request.
		stateRepo.put(new State(isPushEnabled(), null));
		onSubscriptionChanged();
	}

	/**
	 * Turns push notifications on/off as defined by push service.
	 * <p>
	 * <b>Note</b>: If the value passed in is the same as the stored state, this will not trigger a call
	 *
	 * @param enabled whether push notifications should be enabled
	 * @throws IllegalStateException if {@link #stop()} has been called
	 * @see #getPushStatusStream()
	 */
	public void setPushEnabled(boolean enabled) {
		if (isStopped) {
			throw new IllegalStateException("Unable to change push selections after manager has been stopped");
		}
		State state = stateRepo.get();
		final State newState;
		// With no state at all, even a false value is stored and sent, so the first call always
		// reaches the service.
		if (state == null) {
			newState = new State(enabled, null);
		} else if (state.mainEnabled != enabled) {
			newState = state.setEnabled(enabled);
		} else {
			//nothing changed, no need for state change
			newState = null;
		}
		if (newState != null) {
			stateRepo.put(newState);
			onSubscriptionChanged();
		}
	}

	/**
	 * This will read quickly from the internal state and determine if push is enabled.
	 *
	 * @return true if {@link #setPushEnabled(boolean)} is true, false if never set or set to false
	 */
	public boolean isPushEnabled() {
		State state = stateRepo.get();
		return state != null && state.mainEnabled;
	}

	/**
	 * Changes to {@link #setPushEnabled(boolean)}, {@link #topicManager} and {@link #weatherManager}
	 * require a call to the push service; this stream reports the status of those calls.
	 *
	 * @return the published observable of the push queue status changes
	 */
	public Observable<UpdateResult> getPushStatusStream() {
		return pushStatus.asObservable();
	}

	/**
	 * Will stop push queue.  Is safe to call this multiple times.
	 */
	public void stop() {
		if (!isStopped) {
			isStopped = true;
			pushQueue.onCompleted();
		}
	}

	/**
	 * Returns the pending push config (if any) for weather channels.  This will not include pending
	 * changes for topics.
	 *
	 * @return Map of weather channel config OR null if no pending config exists in state.
	 */
	public Map<String, Boolean> getPendingWeather() {
		Map<String, Boolean> retVal = null;
		State state = stateRepo.get();
		if (state != null && state.pending != null) {
			retVal = state.pending.channels;
		}
		return retVal;
	}

	/**
	 * Returns the pending push config (if any) for topics.  This will not include pending
	 * changes for weather.
	 *
	 * @return Map of topic config OR null if no pending config exists in state.
	 */
	public Map<String, Boolean> getPendingTopics() {
		Map<String, Boolean> retVal = null;
		State state = stateRepo.get();
		if (state != null && state.pending != null) {
			retVal = state.pending.topics;
		}
		return retVal;
	}

	public static Boolean hasPending(JsonRepo<State> stateRepo) {
		State state = stateRepo.get();
		return state != null && state.pending != null;
	}

	public static Map<String, Boolean> getPendingTopics(JsonRepo<State> repo){
		Map<String, Boolean> retVal = null;
		State state = repo.get();
		if (state != null && state.pending != null) {
			retVal = state.pending.topics;
		}
		return retVal;
	}

	public static Map<String, Boolean> getPendingWeather(JsonRepo<State> repo){
		Map<String, Boolean> retVal = null;
		State state = repo.get();
		if (state != null && state.pending != null) {
			retVal = state.pending.channels;
		}
		return retVal;
	}

	/**
	 * Unlike the instance method, this prefers the enabled flag of the pending request when one
	 * exists.
	 */
	public static Boolean isPushEnabled(JsonRepo<State> repo){
		State state = repo.get();
		boolean retVal = false;
		if(state != null){
			retVal = state.pending != null ? state.pending.enabled : state.mainEnabled;
		}
		return retVal;
	}

	@Override public void onSubscriptionChanged() {
		// After stop the queue has completed, so any update pushed now would be silently lost.
		if (isStopped) {
			throw new IllegalStateException("Unable to tolerate changes to channel manager after push manager is stopped");
		}
		final PushUpdate pushUpdate = createPushUpdate();
		final State state = stateRepo.get();
		final State newState;
		// A first change before setPushEnabled records push as disabled.
		if (state == null) {
			newState = new State(false, pushUpdate);
		} else if (state.pending == null || state.pending.requestHash != pushUpdate.requestHash) {
			newState = state.setPending(pushUpdate);
		} else {
			newState = null;
		}
		if (newState != null) {
			stateRepo.put(newState);
			pushQueue.onNext(pushUpdate);
		}
	}

	private ConnectableObservable<UpdateResult> createPushQueue(final PushService pushService,
																Observable<PushUpdate> rawPushQueue) {
		return rawPushQueue
				.onBackpressureLatest()
				.concatMap(new Func1<PushUpdate, Observable<UpdateResult>>() {
					@Override public Observable<UpdateResult> call(final PushUpdate pushUpdate) {
						return pushService
								.setSubscriptions(pushUpdate.enabled, pushUpdate.topics, pushUpdate.channels)
								.toSingle(new Func0<UpdateResult>() {
									@Override public UpdateResult call() {
										return new UpdateResult(pushUpdate, UpdateResult.State.COMPLETED, null);
									}
								})
								.onErrorResumeNext(new Func1<Throwable, Single<? extends UpdateResult>>() {
									@Override public Single<? extends UpdateResult> call(Throwable throwable) {
										return Single.just(new UpdateResult(pushUpdate, UpdateResult.State.ERROR, throwable));
									}
								})
								.toObservable()
								.startWith(new UpdateResult(pushUpdate, UpdateResult.State.REQUESTING, null));
					}
				})
				.publish();
	}


	private PushUpdate createPushUpdate() {
		ImmutableMap.Builder<String, Boolean> weatherBuilder = ImmutableMap.builder();
		// ImmutableMap.Builder throws on a repeated key, so each manager must report every channel
		// id at most once.
		for (UserChannel weatherChannel : weatherManager.getUserChannels()) {
			weatherBuilder.put(weatherChannel.channelId, weatherChannel.isUserSubscribed);
		}
		ImmutableMap.Builder<String, Boolean> topicBuilder = ImmutableMap.builder();
		for (UserChannel topicChannel : topicManager.getUserChannels()) {
			topicBuilder.put(topicChannel.channelId, topicChannel.isUserSubscribed);
		}
		return new PushUpdate(isPushEnabled(), topicBuilder.build(), weatherBuilder.build());
	}

	/**
	 * Persisted push state: the user's main switch plus the last request not yet confirmed by the
	 * service. Every change returns a new instance.
	 */
	public static class State {
		@Expose final boolean mainEnabled;
		@Expose @Nullable final PushUpdate pending;

		State(boolean mainEnabled, @Nullable PushUpdate pending) {
			this.mainEnabled = mainEnabled;
			this.pending = pending;
		}

		State completePending() {
			if (pending == null) {
				return this;
			}
			return new State(mainEnabled, null);
		}

		State setPending(PushUpdate pending) {
			return new State(mainEnabled, pending);
		}

		State setEnabled(boolean enabled) {
			return new State(enabled, pending);
		}
	}

	static class PushUpdate {
		@Expose final boolean enabled;
		@Expose final Map<String, Boolean> topics;
		@Expose final Map<String, Boolean> channels;
		@Expose final int requestHash;

		PushUpdate(boolean enabled,
				   Map<String, Boolean> topics,
				   Map<String, Boolean> channels) {
			this.enabled = enabled;
			this.topics = ImmutableMap.copyOf(topics);
			this.channels = ImmutableMap.copyOf(channels);
			// The hash covers enabled, topics and channels, so a toggle on its own changes the
			// hash and forces a resend.
			requestHash = Objects.hashCode(this.topics, this.channels, enabled);
		}
	}

	public static class UpdateResult {
		public final int requestHash;
		public final State state;
		@Nullable public final Throwable error;

		public UpdateResult(PushUpdate pushUpdate,
							State state,
							@Nullable Throwable error) {
			requestHash = pushUpdate.requestHash;
			this.state = state;
			this.error = error;
		}

		public enum State {
			REQUESTING, COMPLETED, ERROR
		}
	}
}
