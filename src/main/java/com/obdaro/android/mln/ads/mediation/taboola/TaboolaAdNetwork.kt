/*
 * Supplies Taboola related-content requests to the ad manager. FACTORY accepts only Taboola
 * configs: it logs them and wraps them in a network, and it throws IllegalStateException for
 * anything else. The network builds a TaboolaAdRequest from that same config, but only for article
 * contexts.
 */
package com.obdaro.android.mln.ads.mediation.taboola

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.ads.headerbid.HeaderNetwork
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.ads.mediation.AdNetwork
import com.obdaro.android.mln.ads.mediation.AdRequest
import timber.log.Timber

internal class TaboolaAdNetwork(private val config: AdNetworkConfig.Taboola) : AdNetwork.Related  {

    /**
     * Any context other than ARTICLE is logged at debug level and returns null, so no Taboola
     * request joins mediation there.
     */
    override fun createRelatedRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Related? = when (contextId) {
        ContextId.ARTICLE -> TaboolaAdRequest(config)
        else -> {
            Timber.d("Unable to create taboola request for contextId %s", contextId)
            null
        }
    }

    /**
     * A factory for the [AdManager].  Will ensure that we only create the Taboola Network if
     * the configuration is a Taboola configuration.
     */
    object FACTORY : AdManager.NetworkFactory {

        override fun createNetwork(networkConfig: AdNetworkConfig, headerNetworks: Map<String, HeaderNetwork>): AdNetwork =
                (networkConfig as? AdNetworkConfig.Taboola)
                        ?.also { Timber.d("Configuring Taboola Network") }
                        ?.let(::TaboolaAdNetwork) ?:
                        throw IllegalStateException("Unable to create TaboolaAdNetwork from $networkConfig")
    }
}
