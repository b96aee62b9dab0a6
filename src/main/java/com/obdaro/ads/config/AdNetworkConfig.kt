/*
 * Models the parsed settings of every supported ad network as one sealed hierarchy. Each
 * data-class subtype passes its fixed NetworkType to the base constructor and overrides id.
 * Callers can therefore branch exhaustively with when and read the network's own fields after a
 * smart cast.
 */
package com.obdaro.ads.config

import com.obdaro.ads.config.constants.NetworkType

/**
 * The parsed configuration of one ad network; each subtype fixes its network type.
 */
sealed class AdNetworkConfig(val type: NetworkType) {
    abstract val id: String

    /**
     * A null headerNetworkId names no header network; the two attach flags decide whether the ad
     * id and the location go out with the request.
     */
    data class DFP(
        override val id: String,
        val adUnitId: String,
        val bannerRotationDelay: Int,
        val appOpenTemplateId: String?,
        val headerNetworkId: String?,
        val attachAdId: Boolean,
        val attachLocation: Boolean
    ) : AdNetworkConfig(NetworkType.DFP)

    /**
     * Three endpoints: one for fetching ads, one for reporting clicks and one for reporting
     * impressions.
     */
    data class MLN(
        override val id: String,
        val requestUrl: String,
        val clickUrl: String,
        val impressionUrl: String,
        val bannerRotationDelay: Int
    ) : AdNetworkConfig(NetworkType.MLN)

    data class Facebook(
        override val id: String,
        val placement: String
    ) : AdNetworkConfig(NetworkType.FACEBOOK)

    /**
     * Like DFP, a Vast network can name a header network, or none when the value is null.
     */
    data class Vast(
        override val id: String,
        val url: String,
        val headerNetworkId: String?
    ) : AdNetworkConfig(NetworkType.VAST)

    /**
     * sectionUrls maps a section name to the page url the Nativo SDK places ads for.
     */
    data class Nativo(
        override val id: String,
        val sectionUrls: Map<String, String>
    ) : AdNetworkConfig(NetworkType.NATIVO)

    data class Taboola(
        override val id: String,
        val publisher: String,
        val mode: String,
        val placement: String,
        val pageType: String,
        val targetType: String
    ) : AdNetworkConfig(NetworkType.TABOOLA)
}
