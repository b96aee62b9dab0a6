/*
 * Models a header network's settings as a sealed hierarchy in which each subclass fixes the
 * network type. A9 holds a platform id and a slot map keyed by ad size, and AdSize.parse turns
 * config names into those keys.
 */
package com.obdaro.ads.config

import com.obdaro.ads.config.constants.HeaderNetworkType

sealed class HeaderNetworkConfig(val type: HeaderNetworkType) {
    abstract val id: String

    data class A9(
        override val id: String,
        val platformUuid: String,
        val slots: Map<AdSize, String>
    ) : HeaderNetworkConfig(HeaderNetworkType.A9) {
        enum class AdSize {
            BANNER,
            RECTANGLE,
            VIDEO_PLAY;

            companion object {
                /**
                 * Only these exact spellings match; null or any other string, such as "Banner",
                 * gives null.
                 */
                @JvmStatic
                fun parse(name: String?): AdSize? = when (name) {
                    "banner" -> AdSize.BANNER
                    "rectangle" -> AdSize.RECTANGLE
                    "videoPlay" -> AdSize.VIDEO_PLAY
                    else -> null
                }
            }
        }
    }
}
