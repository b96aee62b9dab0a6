/*
 * Builds the Nativo network that the ad manager uses for stream ads, and wraps a few global Nativo
 * SDK switches. The manager obtains a network through FACTORY, which turns off test advertisements
 * and rejects any config that is not a Nativo config. The network then hands out a NativoAdRequest
 * holding the configured section URLs. The companion also exposes the SDK dev-log flag and a check
 * for Nativo requests in a mediator's waterfall.
 */
package com.obdaro.android.mln.ads.mediation.nativo

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.ads.headerbid.HeaderNetwork
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.ads.mediation.AdMediator
import com.obdaro.android.mln.ads.mediation.AdNetwork
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.google.common.base.MoreObjects
import net.sydalor.sdk.NativoSDK

/**
 * Nativo network.
 *
 * Creates nativo network and request objects given configuration .
 * Also is in-charge with initializing the nativo sdk and provides some
 * [convenience methods][isLoggingEnabled] around it.
 *
 * Also provides a [FACTORY] for the ad manager.
 *
 */
internal class NativoAdNetwork(val config: AdNetworkConfig.Nativo) : AdNetwork.Stream {
    override fun createStreamRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Stream? {
        // Every context other than CATEGORY yields null, so this network contributes no stream
        // request there.
        return when (contextId) {
            ContextId.CATEGORY -> {
                NativoAdRequest(config.sectionUrls)
            }
            else -> null
        }
    }

    override fun toString(): String = MoreObjects.toStringHelper(this)
            .add("config", config)
            .toString()

    companion object {

        @JvmField
        val FACTORY: AdManager.NetworkFactory = object : AdManager.NetworkFactory {
            override fun createNetwork(networkConfig: AdNetworkConfig, headerNetworks: Map<String, HeaderNetwork>): AdNetwork {
                // This runs on every network creation, so test ads are switched off whatever the
                // SDK's earlier setting was.
                NativoSDK.enableTestAdvertisements(false)
                return NativoAdNetwork(networkConfig as? AdNetworkConfig.Nativo ?: throw IllegalStateException("Unable to create nativo network from config $networkConfig"))
            }
        }

        var isLoggingEnabled: Boolean
            get() = NativoSDK.isDevLogsEnabled()
            set(value) {
                // The SDK is only called when the value actually changes, so setting the same
                // value twice does nothing.
                if (NativoSDK.isDevLogsEnabled() != value) {
                    NativoSDK.enableDevLogs(value)
                }
            }

        /**
         * Returns whether the send nativo tracker is required
         */
        fun requiresTracker(requester: AdMediator<*>): Boolean =
                requester.waterfall.any { it is NativoAdRequest }
    }
}
