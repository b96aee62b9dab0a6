/*
 * Chooses which request, if any, this network offers for each screen context: banners everywhere
 * except APP_OPEN and MEDIA, an app-open ad only for APP_OPEN, and stream ads only for FRONT_PAGE
 * and CATEGORY. Unsupported contexts are logged at debug level and get null. The nested Factory
 * builds one MlnAdService from the MLN config's request, impression and click URLs and the
 * OkNetwork it holds. Every request this network creates shares that one service.
 */
package com.obdaro.android.mln.ads.mediation.mln

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.ads.headerbid.HeaderNetwork
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.ads.mediation.AdNetwork
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.networks.mln.MlnAdService
import com.obdaro.mlndata.network.OkNetwork
import timber.log.Timber

class MlnAdNetwork constructor(
    private val adService: MlnAdService,
    private val rotationDelay: Int
) : AdNetwork.Banner, AdNetwork.AppOpen, AdNetwork.Stream {

    override fun createBannerRequest(
        contextId: ContextId,
        param: AdNetworkParameter?
    ): AdRequest.Banner? {
        return when {
            contextId == ContextId.APP_OPEN || contextId == ContextId.MEDIA -> {
                Timber.d("Unable to create banner request for %s", contextId)
                null
            }
            else -> MlnBannerRequest(adService, rotationDelay)
        }
    }

    override fun createAppOpenRequest(
        contextId: ContextId,
        param: AdNetworkParameter?
    ): AdRequest.AppOpen? {
        return when (contextId) {
            ContextId.APP_OPEN -> MlnAppOpenRequest(adService)
            else -> {
                Timber.d("Unable to create native request for contextId %s", contextId)
                null
            }
        }
    }

    override fun createStreamRequest(
        contextId: ContextId,
        param: AdNetworkParameter?
    ): AdRequest.Stream? {
        // FRONT_PAGE maps to the BOX layout and CATEGORY to FEED, so each of those screens gets a
        // different stream format.
        return when (contextId) {
            ContextId.FRONT_PAGE -> MlnStreamRequest(adService, MlnStreamRequest.StreamType.BOX)
            ContextId.CATEGORY -> MlnStreamRequest(adService, MlnStreamRequest.StreamType.FEED)
            else -> {
                Timber.d("Unable to create stream request for contextId %s", contextId)
                null
            }
        }
    }

    class Factory(private val network: OkNetwork) : AdManager.NetworkFactory {

        override fun createNetwork(
            networkConfig: AdNetworkConfig,
            headerNetworks: Map<String, HeaderNetwork>
        ): AdNetwork {
            // A config of any other subtype throws IllegalStateException rather than producing a
            // network without the MLN URLs.
            val mln = networkConfig as? AdNetworkConfig.MLN
                ?: throw IllegalStateException("Unable to cast network config to MLN $networkConfig")

            val adService = MlnAdService(
                network,
                mln.requestUrl,
                mln.impressionUrl,
                mln.clickUrl
            )

            // The config's rotation delay is passed unchanged to each MlnBannerRequest this
            // network creates.
            return MlnAdNetwork(adService, mln.bannerRotationDelay)
        }
    }
}
