/*
 * Builds an AdNetworkConfig.Vast from a required url and an optional header network id, which is
 * checked against the known header networks.
 */
package com.obdaro.ads.config.data.network

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.ParseIssue
import com.google.gson.annotations.Expose

data class VastData(
        @Expose val url: String?,
        @Expose val headerNetworkId: String?
) : AdNetworkData.TypedNetworkData {

    override fun createConfig(id: String, headerNetworks: Map<String, HeaderNetworkConfig>): AdNetworkConfig? {
        // A missing url throws, but a blank one is accepted.
        val url = url ?: throw ParseIssue.Error(ParseIssue.Reason.NETWORK_VAST_MISSING_REQ_CONFIG, data = this)
        // Only keep the header network id if such a header network is known
        val headerNetworkId = headerNetworkId?.takeIf { headerNetworks.containsKey(it) }
        // An unknown id, such as "hb1" when it is absent from headerNetworks, becomes null rather
        // than an error.
        return AdNetworkConfig.Vast(id, url, headerNetworkId)
    }

}
