/*
 * Builds ad mediators for each placement from an ad configuration. Construction first turns every
 * header-bidding config into a HeaderNetwork through a factory chosen by its type. It then builds
 * every ad network config through its own factory, handing it the finished header networks, so
 * header networks must exist before ad networks. Each create*Mediator call looks up the placement
 * for a context and keeps the networks, in the placement's order, that implement the needed
 * subtype and return a request. It wraps those requests with adjusted targeting in an AdMediator.
 * A missing factory either throws or is only logged, depending on throwOnError.
 */
package com.obdaro.android.mln.ads.mediation

import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.PlacementConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.HeaderNetworkType
import com.obdaro.ads.config.constants.NetworkType
import com.obdaro.ads.config.constants.PlacementId
import com.obdaro.android.mln.ads.headerbid.HeaderNetwork

import timber.log.Timber

/**
 * The constructor is private, so instances come only from the companion's create functions, which
 * never pass baseNetworks and so leave it empty. managerConfig is a plain parameter rather than a
 * property, so its factory maps are read only during construction, and later changes to a Config
 * have no effect on a built manager.
 */
class AdManager private constructor(
    val adConfiguration: AdConfiguration,
    managerConfig: Config,
    baseNetworks: Map<String, AdNetwork> = emptyMap()
) {
    /**
     * Declared before both network maps because property initializers run in declaration order;
     * declared after them, the failure branches would read it as false and only log.
     */
    private val throwOnError: Boolean = managerConfig.throwOnError

    /**
     * Keyed by config id and built before adNetworks, because every NetworkFactory receives this
     * finished map.
     */
    private val headerNetworks: Map<String, HeaderNetwork> = adConfiguration.headerNetworks.values.mapNotNull { headerConfig ->
        val factory = managerConfig.headerFactories[headerConfig.type]
        val network = factory?.createHeaderNetwork(headerConfig)
        if (network != null) {
            Timber.d("Created header network for %s : %s", headerConfig.id, network)
            headerConfig.id to network
        } else {
            if (throwOnError) {
                // error throws IllegalStateException, which aborts the whole AdManager
                // construction.
                error("No Factory found to create header network for config $headerConfig")
            } else {
                Timber.e("No Factory found to create header network for config $headerConfig")
            }
            // Returning null makes mapNotNull drop this config, so the manager is built without
            // it.
            null
        }
    }.toMap()

    // Networks created from the configuration take precedence over the base networks
    private val adNetworks: Map<String, AdNetwork> = baseNetworks + adConfiguration.adNetworks.values.mapNotNull { networkConfig ->
        val factory = managerConfig.networkFactories[networkConfig.type]
        // The full header network map is passed so the created network can look up header bidders
        // by id.
        val network = factory?.createNetwork(networkConfig, headerNetworks)
        if (network != null) {
            Timber.d("Created ad network for %s : %s", networkConfig.id, network)
            networkConfig.id to network
        } else {
            if (throwOnError) {
                error("No Factory found to create network ${networkConfig.id} of type ${networkConfig.type} for config $networkConfig")
            } else {
                Timber.e("No Factory found to create network ${networkConfig.id} of type ${networkConfig.type} for config $networkConfig")
            }
            null
        }
    }.toMap()

    /**
     * Runs after the property initializers, so the logged counts reflect the maps as actually
     * built.
     */
    init {
        Timber.i("Created AdManager with ${adNetworks.size} networks: ${adNetworks.keys} (header bidding ${headerNetworks.keys})")
        if (adConfiguration.parseErrors.isNotEmpty()) {
            Timber.w("AdConfig has ${adConfiguration.parseErrors.size} parse errors")
            for (error in adConfiguration.parseErrors) Timber.v(error.asDisplayable(throwOnError))
        }
    }

    fun createAppOpenMediator(
        contextId: ContextId,
        targeting: AdTargeting
    ): AdMediator<AdResponse.AppOpen> {
        // The explicit lambda parameter type fixes the reified NETWORK, and that type decides
        // which configured networks can serve this placement.
        return mediate(contextId, PlacementId.APP_OPEN, targeting) { adNetwork: AdNetwork.AppOpen, ci, parameter ->
            adNetwork.createAppOpenRequest(ci, parameter)
        }
    }

    fun createStreamMediator(
        contextId: ContextId,
        targeting: AdTargeting
    ): AdMediator<AdResponse.Stream> {
        return mediate(contextId, PlacementId.IN_STREAM, targeting) { adNetwork: AdNetwork.Stream, ci, parameter ->
            adNetwork.createStreamRequest(ci, parameter)
        }
    }

    fun createBannerMediator(
        contextId: ContextId,
        targeting: AdTargeting
    ): AdMediator<AdResponse.Banner> {
        return mediate(contextId, PlacementId.BANNER, targeting) { adNetwork: AdNetwork.Banner, ci, parameter ->
            adNetwork.createBannerRequest(ci, parameter)
        }
    }

    fun createFooterMediator(
        contextId: ContextId,
        targeting: AdTargeting
    ): AdMediator<AdResponse.Mixed> {
        return mediate(contextId, PlacementId.FOOTER, targeting) { adNetwork: AdNetwork.MixedMode, ci, parameter ->
            adNetwork.createMixedRequest(ci, parameter)
        }
    }

    /**
     * Uses the same MixedMode network type and request call as the footer mediator; only the
     * placement id differs.
     */
    fun createFoldMediator(
        contextId: ContextId,
        targeting: AdTargeting
    ): AdMediator<AdResponse.Mixed> {
        return mediate(contextId, PlacementId.FOLD, targeting) { adNetwork: AdNetwork.MixedMode, ci, parameter ->
            adNetwork.createMixedRequest(ci, parameter)
        }
    }

    fun createRelatedMediator(
        contextId: ContextId,
        targeting: AdTargeting
    ): AdMediator<AdResponse.Related> {
        return mediate(contextId, PlacementId.RELATED, targeting) { adNetwork: AdNetwork.Related, ci, parameter ->
            adNetwork.createRelatedRequest(ci, parameter)
        }
    }

    fun createVideoMediator(
        contextId: ContextId,
        targeting: AdTargeting
    ): AdMediator<AdResponse.Video> {
        return mediate(contextId, PlacementId.VIDEO, targeting) { adNetwork: AdNetwork.Video, ci, parameter ->
            adNetwork.createVideoRequest(ci, parameter)
        }
    }

    /**
     * Function to simplify manager creation of mediation of various ad placements using ad requests from network
     */
    private inline fun <reified NETWORK : AdNetwork, AD, REQ : AdRequest<AD>> mediate(
        contextId: ContextId,
        placementId: PlacementId,
        targeting: AdTargeting,
        crossinline create: (NETWORK, ContextId, AdNetworkParameter?) -> REQ?
    ): AdMediator<AD> {
        val placement: PlacementConfig = adConfiguration.getPlacement(contextId, placementId)
        // Working through a sequence keeps the placement's networkOrder, so the requests follow
        // the order given in the configuration.
        val requests: List<REQ> = placement.networkOrder.asSequence()
            .map { entry -> adNetworks[entry.id] as? NETWORK to entry }
            .mapNotNull { (network, entry) ->
                when (network) {
                    null -> {
                        Timber.d("Network ${entry.id} isn't supported")
                        null
                    }
                    else -> {
                        // A null from create means the network produced no request for this
                        // context and parameter, so it is logged and dropped.
                        create(network, contextId, entry.requestParameter)?.also {
                            Timber.d("Created %s request for contextId = %s from network %s", NETWORK::class.java.simpleName, contextId, network)
                        } ?: run {
                            Timber.w("AdNetwork %s doesn't support %s ads for contextId %s", network, NETWORK::class.java.simpleName, contextId)
                            null
                        }
                    }
                }
            }.toList()

        val wantedTargeting = targeting.withAdvice(contextId, placementId, placement.targeting)

        // The mediator is still created when no network qualified, in which case requests is an
        // empty list.
        return AdMediator<AD>(requests, wantedTargeting).also {
            Timber.i("Created %s mediator for contextId %s slotId %s", NETWORK::class.java.simpleName, contextId, placementId)
        }
    }

    /**
     * As a fun interface, a factory can be registered as a lambda.
     */
    fun interface HeaderNetworkFactory {
        fun createHeaderNetwork(headerConfig: HeaderNetworkConfig): HeaderNetwork
    }

    fun interface NetworkFactory {
        fun createNetwork(networkConfig: AdNetworkConfig, headerNetworks: Map<String, HeaderNetwork>): AdNetwork
    }

    /**
     * The maps are mutable and throwOnError is a var so that the create block can register
     * factories and switch modes on a fresh instance.
     */
    data class Config(
        val headerFactories: MutableMap<HeaderNetworkType, HeaderNetworkFactory> = mutableMapOf(),
        val networkFactories: MutableMap<NetworkType, NetworkFactory> = mutableMapOf(),
        var throwOnError: Boolean = false
    )

    companion object {

        /**
         * JvmStatic lets Java callers use AdManager.create directly instead of going through
         * Companion.
         */
        @JvmStatic
        fun create(adConfiguration: AdConfiguration, config: Config): AdManager = AdManager(adConfiguration, config)

        /**
         * The block configures a new Config before construction, so all factories must be
         * registered inside it.
         */
        fun create(adConfiguration: AdConfiguration, block: Config.() -> Unit): AdManager {
            val config = Config()
            config.block()
            return AdManager(adConfiguration, config)
        }
    }
}
