/*
 * Describes one push channel as a stream item keyed by its channel id. newInstance maps a
 * PushChannel to this type. Topic channels become NEWS and carry an image URL, weather content
 * channels become WEATHER and carry their push-enabled flag, and any other channel becomes OTHER
 * with neither value. getDefaultTopic builds a NEWS entry with a fixed id and no image.
 */
package com.obdaro.android.mln.app.ui.stream.pushtopic

import com.obdaro.android.mln.content.data.PushType
import com.obdaro.mlndata.channels.PushChannel
import com.obdaro.mlndata.channels.topics.TopicChannel
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.ixrotor.android.mln.streams.adapter.StreamData

data class PushTopicData(
        val channelId: String,
        val type: PushType,
        val channelName: String?,
        val imageUrl: String?,
        val weatherEnabled: Boolean? = null
) : StreamData {
    companion object {
        @JvmStatic
        val TAG: String = PushTopicData::class.java.simpleName

        @JvmStatic
        fun getDefaultTopic(topicName: String): PushTopicData {
            return PushTopicData(
                    "main-topic",
                    PushType.NEWS,
                    topicName,
                    null
            )
        }

        @JvmStatic
        fun newInstance(channel: PushChannel): PushTopicData {
            val id = channel.id

            val type = when {
                channel is TopicChannel -> PushType.NEWS
                channel is WeatherContentChannel -> PushType.WEATHER
                else -> PushType.OTHER
            }

            val channelTitle = channel.name
            var channelImage: String? = null

            if (channel is TopicChannel) {
                channelImage = channel.getImageUrl()
            }

            // This stays null for non-weather channels, the same default that getDefaultTopic
            // gets.
            val weatherEnabled = (channel as? WeatherContentChannel)?.isPushEnabled

            return PushTopicData(
                    id,
                    type,
                    channelTitle,
                    channelImage,
                    weatherEnabled
            )
        }
    }

    /**
     * Equal channel ids give equal stream ids, so two entries for the same channel share one id.
     */
    override fun getId(): String = channelId

    override fun toString(): String {
        return "$TAG(Id:$channelId, PushType:${type.key}, Name:$channelName)"
    }
}
