/*
 * Builds a topic channel manager from in-memory JSON repos that hold cached topics and the user's
 * subscription records, together with a list of live topics, and checks how the two sources are
 * merged.
 */
package com.obdaro.mlndata.channels.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.topics.TopicChannel;
import com.obdaro.mlndata.channels.users.UserChannel;
import com.obdaro.mlndata.channels.utils.ChannelUtils;
import com.obdaro.mlndata.channels.utils.JsonRepo;
import com.obdaro.mlndata.content.ChannelType;
import com.obdaro.mlndata.content.uri.MlnNavUri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopicManagerBuilderTest {
	@Test
	public void mergesLiveTopicsWithCachedSubscribedOnes() {
		// Both repos keep their data in memory, serialised with the channels' Gson and list types.
		JsonRepo<List<TopicChannel>> topicRepo = new JsonRepo.MemBacked<>(ChannelUtils.gson(), TopicChannel.LIST_TYPE);
		JsonRepo<List<UserChannel>> userRepo = new JsonRepo.MemBacked<>(ChannelUtils.gson(), UserChannel.LIST_TYPE);
		// Cached topics: elections, which is subscribed, carries a content link, while fair, which
		// is not subscribed, has none. Neither is in the live list, which holds only sports.
		TopicChannel gone = new TopicChannel("elections", "Elections", null, new MlnNavUri("news", "elections"));
		TopicChannel dropped = new TopicChannel("fair", "Fair", null, null);
		topicRepo.put(ImmutableList.of(gone, dropped));
		userRepo.put(ImmutableList.of(new UserChannel("elections", ChannelType.TOPIC, true), new UserChannel("fair", ChannelType.TOPIC, false)));

		// toBlocking().value() waits for the single manager that the builder emits.
		ChannelManager<TopicChannel> manager = TopicManagerBuilder.build(new TopicManagerBuilder.Config(
				topicRepo, userRepo, ImmutableList.of(new TopicChannel("sports", "Sports", null, null)), null))
				.toBlocking().value();

		// the subscribed topic that is no longer live is revived from the cache, with its link
		assertTrue(manager.isTrackingChannel("sports"));
		assertTrue(manager.isSubscribed("elections"));
		assertEquals(new MlnNavUri("news", "elections"), manager.getSubscription("elections").channel.contentUri());
		// the unsubscribed one is purged from the user's records
		assertFalse(manager.isTrackingChannel("fair"));
		// The user records shrink from two to one, and the topic cache ends up with two entries.
		assertEquals(1, userRepo.get().size());
		assertEquals(2, topicRepo.get().size());
	}
}
