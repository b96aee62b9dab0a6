/*
 * Builds VAST video ad requests for the media context and can attach an A9 header network to them.
 * The nested Factory turns a Vast network config into a VastAdNetwork and looks up the header
 * network by its configured id. Each request it creates shares the one AdTag made from the tag
 * URL.
 */
package com.obdaro.android.mln.ads.mediation.vast

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.ads.headerbid.HeaderNetwork
import com.obdaro.android.mln.ads.headerbid.a9.A9HeaderNetwork
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.ads.mediation.AdNetwork
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.networks.vast.AdTag
import timber.log.Timber

class VastAdNetwork(tagUrl: String, private val a9: A9HeaderNetwork?) : AdNetwork.Video {
    private val adTag = AdTag(tagUrl)


    /**
     * Only ContextId.MEDIA yields a request; every other context is logged and returns null, so
     * callers must treat null as "this network cannot serve here".
     */
    override fun createVideoRequest(contextId: ContextId, param: AdNetworkParameter?):
            AdRequest.Video? = when (contextId) {
        ContextId.MEDIA -> VastAdRequest(adTag, a9)
        else -> {
            Timber.d("Unable to create PreRoll request for context $contextId")
            null
        }
    }

    /**
     * Creates [VastAdNetwork] instances from the appropriate type
     * of [AdNetworkConfig] entries.
     */
    class Factory : AdManager.NetworkFactory {
        override fun createNetwork(networkConfig: AdNetworkConfig, headerNetworks: Map<String, HeaderNetwork>): AdNetwork {
            // A config of any other type throws IllegalStateException rather than returning a
            // network.
            val vastConfig = networkConfig as? AdNetworkConfig.Vast
                    ?: error("Unable to create VAST network from config $networkConfig")
            // a9 becomes null if no header id is set, if the id has no entry in the map, or if the
            // entry is not an A9HeaderNetwork. Requests then go out without header parameters.
            val a9 = vastConfig.headerNetworkId?.let { headerNetworks[it] } as? A9HeaderNetwork
            return VastAdNetwork(vastConfig.url, a9)
        }
    }
}
