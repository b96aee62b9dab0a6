/*
 * Builds an AdNetworkConfig.MLN from a deserialized MLN network entry. All three URLs are
 * required, and if any one is null the code throws ParseIssue.Error carrying this data.
 */
package com.obdaro.ads.config.data.network

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.ParseIssue
import com.obdaro.ads.config.ParseIssue.Reason.NETWORK_MLN_MISSING_REQ_CONFIG
import com.google.gson.annotations.Expose

internal data class MlnData(
        @Expose
        val requestUrl: String?,
        @Expose
        val clickUrl: String?,
        @Expose
        val impressionUrl: String?,
        @Expose
        val bannerRotationDelay: Int?
) : AdNetworkData.TypedNetworkData {
    override fun createConfig(id: String, headerNetworks: Map<String, HeaderNetworkConfig>): AdNetworkConfig? =
            if (requestUrl != null && clickUrl != null && impressionUrl != null) {
                // A missing bannerRotationDelay falls back to 30, the same default DfpData uses,
                // while an explicit value, including 0, is passed through unchanged.
                AdNetworkConfig.MLN(id, requestUrl, clickUrl, impressionUrl, bannerRotationDelay
                        ?: 30)
            } else {
                throw ParseIssue.Error(NETWORK_MLN_MISSING_REQ_CONFIG, data = this)
            }
}
