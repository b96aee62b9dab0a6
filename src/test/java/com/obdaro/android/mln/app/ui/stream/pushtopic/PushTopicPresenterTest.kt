/*
 * Checks that PushTopicPresenter follows and unfollows push topics through the application's
 * PushModule. The test wires a PushManager from a topic manager that knows only "sports", an empty
 * weather manager and a PushService on BackendRule's network. It installs that manager on the
 * application and registers notification channels before any presenter runs. A recording Row then
 * captures what the presenter tells its view after subscribe and unsubscribe.
 */
package com.obdaro.android.mln.app.ui.stream.pushtopic

import com.google.common.collect.ImmutableList
import com.obdaro.android.mln.app.injection.PushModule
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.content.data.PushType
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.channels.managers.MutableUserChannelManager
import com.obdaro.mlndata.channels.managers.UserChannelManager
import com.obdaro.mlndata.channels.topics.TopicChannel
import com.obdaro.mlndata.channels.users.UserChannel
import com.obdaro.mlndata.channels.utils.ChannelUtils
import com.obdaro.mlndata.channels.utils.JsonRepo
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.push.PushService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.backend.BackendRule

@RunWith(RobolectricTestRunner::class)
class PushTopicPresenterTest {
    @get:Rule
    val server = BackendRule()

    /**
     * Only setFollowing is recorded. `following` stays null until the presenter calls it, so
     * asserting true or false also proves that the call happened.
     */
    class Row : PushTopicPresenter.View {
        var following: Boolean? = null
        override fun setData(data: PushTopicData, shouldEnableView: Boolean, isMainTopic: Boolean?, isFirstInList: Boolean?) {}
        override fun setFollowing(shouldFollow: Boolean) { following = shouldFollow }
        override fun setIsMainTopic(isMainTopic: Boolean) {}
        override fun setIsFirst(isFirst: Boolean) {}
        override fun setEnabled(shouldEnableView: Boolean) {}
        override fun detach() {}
    }

    @Test
    fun followingAKnownTopicSubscribesItAndUnfollowingDropsIt() {
        val app = RuntimeEnvironment.getApplication() as MobileLocalNews
        // A factory lambda, so each manager gets its own in-memory repository and no stored lists
        // are shared.
        val repo = { JsonRepo.MemBacked<List<UserChannel>>(ChannelUtils.gson(), UserChannel.LIST_TYPE) }
        val topics = UserChannelManager<TopicChannel>(repo(), ImmutableList.of(TopicChannel("sports", "Sports", null, null)), ImmutableList.of(), null)
        val pushManager = PushManager(topics,
                MutableUserChannelManager<WeatherContentChannel>(repo(), ImmutableList.of(), ImmutableList.of(), null),
                PushService(server.network(), "https://push.example/register", "3034", "token-1"),
                JsonRepo.MemBacked(ChannelUtils.gson(), PushManager.State::class.java), 100)
        // subscribe and isFollowing receive only the application, so the PushModule has to be set
        // on it before the presenters act.
        app.setPushModule(PushModule(pushManager, true, true, null))
        PushModule.addNotificationChannels(app, true)

        val sports = PushTopicPresenter(PushTopicData("sports", PushType.NEWS, "Sports", null))
        val row = Row()
        sports.attachView(row)
        // The view update, the topic manager's subscription and isFollowing are each checked,
        // because subscribe must change all three.
        sports.subscribe(app)
        assertEquals(true, row.following)
        assertTrue(topics.isSubscribed("sports"))
        assertTrue(sports.isFollowing(app))
        sports.unsubscribe(app)
        assertEquals(false, row.following)
        assertFalse(sports.isFollowing(app))

        // "traffic" is not among the topic manager's known channels, so subscribing is expected to
        // leave the row marked as not following.
        val unknown = PushTopicPresenter(PushTopicData("traffic", PushType.NEWS, "Traffic", null))
        val unknownRow = Row()
        unknown.attachView(unknownRow)
        unknown.subscribe(app)
        assertEquals(false, unknownRow.following)
    }
}
