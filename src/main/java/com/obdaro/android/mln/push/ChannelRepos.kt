/*
 * Builds JsonRepo instances for push channel data: topic lists, user channel lists, weather
 * channels and push manager state. Each factory pairs ChannelUtils' Gson with a target type, a
 * store name and a key. It returns a new repo on every call. Most keys get the app id appended, so
 * different apps keep separate entries in the same REPO_NAME store.
 */
package com.obdaro.android.mln.push

import android.content.Context
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.channels.topics.TopicChannel
import com.obdaro.mlndata.channels.users.UserChannel
import com.obdaro.mlndata.channels.utils.ChannelUtils
import com.obdaro.mlndata.channels.utils.JsonRepo
import timber.log.Timber

/**
 * buildAppId is the default appId for the factories. Callers can pass another id to reach a
 * different app's entries.
 */
class ChannelRepos(val buildAppId: String) {
    private val REPO_NAME = "com.obdaro.android.mln.ChannelRepos.DEFAULT_REPOS"
    private val MAIN_JSON_REPO_KEY = "MAIN_STORE"
    private val TOPIC_JSON_REPO_KEY = "TOPIC_STORE"
    private val USER_TOPIC_JSON_REPO_KEY = "USER_TOPIC_STORE"
    private val WEATHER_REPO = "ApplicationUserChannelStore.SHARED_PREFS_KEY"
    private val WEATHER_JSON_REPO_KEY = "ApplicationUserChannelStore.PREFS_CHANNEL_LIST"

    /**
     * The key is TOPIC_STORE plus appId with no separator, so appId "x" gives "TOPIC_STOREx".
     */
    fun topicRepo(context: Context, appId: String = buildAppId): JsonRepo<List<TopicChannel>?> {
        Timber.v("building topic repo for app:" + appId)
        return SharedPrefJsonRepo(
                ChannelUtils.gson(), TopicChannel.LIST_TYPE, context,
                REPO_NAME, TOPIC_JSON_REPO_KEY + appId
        )
    }

    fun userTopicRepo(
        context: Context,
        appId: String = buildAppId
    ): JsonRepo<List<UserChannel>?> {
        Timber.v("building user topic repo for app:" + appId)
        return SharedPrefJsonRepo(
                ChannelUtils.gson(), UserChannel.LIST_TYPE, context,
                REPO_NAME, USER_TOPIC_JSON_REPO_KEY + appId
        )
    }

    /**
     * appId is only logged here. The store name is WEATHER_REPO rather than REPO_NAME, so every
     * app reads the same entry.
     */
    fun weatherRepo(
        context: Context,
        appId: String = buildAppId
    ): JsonRepo<List<UserChannel>?> {
        // the weather repo key does not include appId
        Timber.v("building weather repo for app:" + appId)
        return SharedPrefJsonRepo(
                ChannelUtils.gson(), UserChannel.LIST_TYPE, context,
                WEATHER_REPO, WEATHER_JSON_REPO_KEY
        )
    }

    /**
     * The state is one object rather than a list, so this repo's type is not nullable like the
     * list repos. Its key is MAIN_STORE plus appId.
     */
    fun stateRepo(
        context: Context,
        appId: String = buildAppId
    ): JsonRepo<PushManager.State> {
        Timber.v("building state repo for app:" + appId)
        return SharedPrefJsonRepo<PushManager.State>(
                ChannelUtils.gson(), PushManager.State::class.java, context,
                REPO_NAME, MAIN_JSON_REPO_KEY + appId
        )
    }

}
