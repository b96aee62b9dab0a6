/*
 * Checks PushManager end to end against the backend. In-memory repos back a topic manager with
 * sports and traffic, an empty weather manager and the manager's own state, and a PushService
 * posts to the backend's register path. Several changes are made in a row, and one completed
 * update must carry only the final state, close its response and leave nothing pending.
 */
package com.obdaro.mlndata.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdaro.mlndata.channels.managers.MutableUserChannelManager;
import com.obdaro.mlndata.channels.managers.UserChannelManager;
import com.obdaro.mlndata.channels.topics.TopicChannel;
import com.obdaro.mlndata.channels.users.UserChannel;
import com.obdaro.mlndata.channels.utils.ChannelUtils;
import com.obdaro.mlndata.channels.utils.JsonRepo;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.push.PushService;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.functions.Func1;
import standin.backend.BackendRule;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
	@Rule
	public final BackendRule server = new BackendRule();

	@Test
	public void sendsTheDebouncedStateToThePushService() throws Exception {
		// The client is kept so that its connection pool can be checked after the update.
		OkHttpClient client = new OkHttpClient();
		UserChannelManager<TopicChannel> topics = new UserChannelManager<>(
				new JsonRepo.MemBacked<java.util.List<UserChannel>>(ChannelUtils.gson(), UserChannel.LIST_TYPE),
				ImmutableList.of(new TopicChannel("sports", "Sports", null, null), new TopicChannel("traffic", "Traffic", null, null)),
				ImmutableList.<UserChannel>of(), null);
		MutableUserChannelManager<WeatherContentChannel> weather = new MutableUserChannelManager<>(
				new JsonRepo.MemBacked<java.util.List<UserChannel>>(ChannelUtils.gson(), UserChannel.LIST_TYPE),
				ImmutableList.<WeatherContentChannel>of(), ImmutableList.<UserChannel>of(), null);
		JsonRepo<PushManager.State> state = new JsonRepo.MemBacked<>(ChannelUtils.gson(), PushManager.State.class);
		PushManager manager = new PushManager(topics, weather,
				new PushService(new OkNetwork(client), "https://push.example/register", "3034", "token-1"), state, 100);

		manager.setPushEnabled(true);
		topics.setSubscribed("sports", true);
		weather.addChannel(new WeatherContentChannel("wx-nyc", "New York, NY", 40.7, -74.0, null, true), true);
		// Traffic is turned on and then off again, so the posted false shows that the last value
		// wins.
		topics.setSubscribed("traffic", true);
		topics.setSubscribed("traffic", false);

		// REQUESTING results are skipped, and the first other result must be COMPLETED. The
		// ten-second timeout fails the test rather than letting it hang.
		PushManager.UpdateResult result = manager.getPushStatusStream()
				.filter(new Func1<PushManager.UpdateResult, Boolean>() {
					@Override
					public Boolean call(PushManager.UpdateResult result) {
						return result.state != PushManager.UpdateResult.State.REQUESTING;
					}
				}).timeout(10, TimeUnit.SECONDS).toBlocking().first();

		assertEquals(PushManager.UpdateResult.State.COMPLETED, result.state);
		// One idle connection means PushService closed the response.
		assertEquals("the response is closed and its connection free", 1, client.connectionPool().idleConnectionCount());
		JsonObject posted = new JsonParser().parse(new String(server.backend.posted("/push.example/register"), "UTF-8")).getAsJsonObject();
		assertEquals("token-1", posted.get("token").getAsString());
		assertTrue(posted.get("enabled").getAsBoolean());
		assertTrue(posted.getAsJsonObject("topics").get("sports").getAsBoolean());
		assertFalse(posted.getAsJsonObject("topics").get("traffic").getAsBoolean());
		// The weather channel, added as subscribed, is reported under channels, not topics.
		assertTrue(posted.getAsJsonObject("channels").get("wx-nyc").getAsBoolean());
		// the completed request is no longer pending
		Thread.sleep(100);
		// After the pause, the stored state must hold no pending update, so a resend finds nothing
		// to send.
		assertFalse(PushManager.hasPending(state));
		assertFalse("nor sent again", manager.resendPendingUpdates());
	}
}
