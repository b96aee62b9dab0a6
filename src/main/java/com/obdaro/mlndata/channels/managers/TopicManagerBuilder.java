/*
 * Builds a topic ChannelManager by reconciling stored user channel choices with the currently live
 * topics. build runs call on the io scheduler alongside an ordering fetch, and zip combines both
 * into a UserChannelManager. call drops stored unsubscribed choices for topics that are no longer
 * live, revives subscribed ones from the topic cache, and writes the merged topic list back to
 * that cache so revived topics stay available on later runs.
 */
package com.obdaro.mlndata.channels.managers;

import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.topics.TopicChannel;
import com.obdaro.mlndata.channels.topics.TopicOrderingService;
import com.obdaro.mlndata.channels.users.UserChannel;
import com.obdaro.mlndata.channels.utils.JsonRepo;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rx.Single;
import rx.SingleSubscriber;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class TopicManagerBuilder implements Single.OnSubscribe<TopicManagerBuilder.ResolvedTopics> {

	/**
	 * A failed ordering fetch, or no ordering service, falls back to an empty list, which leaves
	 * the manager in topic list order.
	 */
	public static Single<ChannelManager<TopicChannel>> build(final Config config){
		Single<List<String>> defaultOrdering = Single.just(ImmutableList.<String>of());
		return Single.zip(
			config.orderingService != null ? config.orderingService.getOrdering().onErrorResumeNext(defaultOrdering) : defaultOrdering,
			Single.create(new TopicManagerBuilder(config)).subscribeOn(Schedulers.io()),
			new Func2<List<String>, ResolvedTopics, ChannelManager<TopicChannel>>() {
				@Override public ChannelManager<TopicChannel> call(List<String> ordering, ResolvedTopics resolvedTopics) {
					return new UserChannelManager<>(config.userRepo, resolvedTopics.topics, resolvedTopics.userChannels, ordering);
				}
			}
		);
	}
	private final Config config;

	private TopicManagerBuilder(Config config) {
		this.config = config;
	}

	/**
	 * Example: live topics [a,b] with stored user channels a (subscribed), x (subscribed) and y
	 * (unsubscribed) give invalid ids {x,y}; x is revived from topicRepo and y is purged, so the
	 * result is topics [a,b,x] with user channels [a,x].
	 */
	@Override public void call(SingleSubscriber<? super ResolvedTopics> subscriber) {
		final List<UserChannel> userChannels = config.userRepo.get(ImmutableList.<UserChannel>of());
		final Map<String, UserChannel> userChannelsById = new LinkedHashMap<>();
		for (UserChannel userChannel : userChannels) {
			userChannelsById.put(userChannel.channelId, userChannel);
		}
		final Set<String> invalidUserChannels =
			Sets.difference(userChannelsById.keySet(), indexTopics(config.liveTopics).keySet());
		final List<String> cleanUserChannels = new LinkedList<>();
		final List<String> purgeUserChannels = new LinkedList<>();
		if (!invalidUserChannels.isEmpty()) {
			//There are some cached user topics that the live topics don't contain
			//Subscribed ones are kept and revived from cache, unsubscribed ones are purged
			for (String invalidId : invalidUserChannels) {
				final UserChannel userChannel = userChannelsById.get(invalidId);
				if (userChannel.isUserSubscribed) {
					cleanUserChannels.add(invalidId);
				}else {
					purgeUserChannels.add(invalidId);
				}
			}
		}
		List<TopicChannel> cachedTopics = ImmutableList.of();
		// This read of topicRepo has to happen before topicRepo.put below overwrites the cache
		// with the merged list.
		if (!cleanUserChannels.isEmpty()) {
			//The user subscribed to a topic that is no longer live
			//We'll read the cached values
			cachedTopics = getRevivedTopicsForUserChannels(cleanUserChannels);
		}
		// Removal waits until here because invalidUserChannels is a view backed by the key set of
		// userChannelsById.
		for (String invalid : purgeUserChannels){
			userChannelsById.remove(invalid);
		}
		final ImmutableList<UserChannel> mergedUserChannels = ImmutableList.copyOf(userChannelsById.values());
		final ImmutableList<TopicChannel> mergedTopics = new ImmutableList.Builder<TopicChannel>()
			.addAll(config.liveTopics)
			.addAll(cachedTopics)
			.build();

		// The user store is rewritten only when entries were purged, while the topic cache is
		// always replaced.
		if (!purgeUserChannels.isEmpty()) {
			config.userRepo.put(mergedUserChannels);
		}
		config.topicRepo.put(mergedTopics);

		// The repository writes above still happen when the subscriber has already unsubscribed.
		if (!subscriber.isUnsubscribed()) {
			subscriber.onSuccess(new ResolvedTopics(mergedTopics, mergedUserChannels));
		}
	}

	/**
	 * A missing file yields an empty map, a read failure is rethrown unchecked with the file path,
	 * and JSON that parses to null is treated as empty; a repeated channelId keeps the later
	 * entry.
	 */
	private Map<String, UserChannel> readUserChannels(Gson gson, File userChannelFile) {
		List<UserChannel> channels = ImmutableList.of();
		if (userChannelFile.exists()) {
			final String jsonData;
			try {
				jsonData = OkUtil.readFile(userChannelFile);
			} catch (IOException e) {
				throw new RuntimeException("Unable to read UserChannel file " + userChannelFile.getAbsolutePath(), e);
			}
			channels = gson.fromJson(jsonData, UserChannel.LIST_TYPE);
			if (channels == null) {
				channels = ImmutableList.of();
			}
		}
		final Map<String, UserChannel> userChannelMap = new LinkedHashMap<>();
		for (UserChannel userChannel : channels) {
			userChannelMap.put(userChannel.channelId, userChannel);
		}
		return userChannelMap;
	}

	/**
	 * Keeps input order; if two topics share an id, the later one wins.
	 */
	private Map<String, TopicChannel> indexTopics(List<TopicChannel> topicChannels) {
		Map<String, TopicChannel> topicCache = new LinkedHashMap<>();
		for (TopicChannel topicChannel : topicChannels) {
			topicCache.put(topicChannel.getId(), topicChannel);
		}
		return topicCache;
	}

	/**
	 * Returns cached topics in the order of topicIds; a null cache or any missing id throws
	 * IllegalStateException, so every subscribed non-live user channel needs a cached topic.
	 */
	private List<TopicChannel> getRevivedTopicsForUserChannels(List<String> topicIds) {
		Map<String, TopicChannel> cachedTopicsById = ImmutableMap.of();
		List<TopicChannel> cachedDeadTopics = config.topicRepo.get();
		if (cachedDeadTopics != null) {
			cachedTopicsById = indexTopics(cachedDeadTopics);
		}
		ImmutableList.Builder<TopicChannel> revivedTopics = ImmutableList.builder();
		for (String userTopicId : topicIds) {
			TopicChannel topicChannel = cachedTopicsById.get(userTopicId);
			if (topicChannel == null) {
				throw new IllegalStateException("UserChannel exists without a cached topic channel " + userTopicId);
			}
			revivedTopics.add(topicChannel);
		}
		return revivedTopics.build();
	}

	/**
	 * Carries the merged topics and user channels from call to the zip function in build.
	 */
	static class ResolvedTopics {
		final List<TopicChannel> topics;
		final List<UserChannel> userChannels;

		public ResolvedTopics(List<TopicChannel> topics, List<UserChannel> userChannels) {
			this.topics = topics;
			this.userChannels = userChannels;
		}
	}

	/**
	 * Inputs for one build: topic cache, user channel store, live topic list and an optional
	 * ordering service; the constructor does no null checks.
	 */
	public static class Config {
		final JsonRepo<List<TopicChannel>> topicRepo;
		final JsonRepo<List<UserChannel>> userRepo;
		final List<TopicChannel> liveTopics;
		@Nullable final TopicOrderingService orderingService;
		public Config(@NotNull JsonRepo<List<TopicChannel>> topicRepo,
					  @NotNull JsonRepo<List<UserChannel>> userRepo,
					  @NotNull List<TopicChannel> liveTopics,
					  @Nullable TopicOrderingService orderingService) {
			this.topicRepo = topicRepo;
			this.userRepo = userRepo;
			this.liveTopics = liveTopics;
			this.orderingService = orderingService;
		}
	}
}
