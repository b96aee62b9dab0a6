/*
 * Checks the Android Taboola block and builds an AdNetworkConfig.Taboola from it; headerNetworks
 * is not used.
 */
package com.obdaro.ads.config.data.network

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.ParseIssue
import com.google.gson.annotations.Expose

data class TaboolaData(
        @Expose val android: Config?
) : AdNetworkData.TypedNetworkData {

    override fun createConfig(id: String, headerNetworks: Map<String, HeaderNetworkConfig>): AdNetworkConfig? {
        val taboolaConfig = android
        // All five fields are required. A null android block or any null field throws the same
        // MISSING_REQ_CONFIG error, so the caller cannot tell which field was missing; empty
        // strings pass.
        if (taboolaConfig?.publisher == null ||
                taboolaConfig.mode == null ||
                taboolaConfig.placement == null ||
                taboolaConfig.pageType == null ||
                taboolaConfig.targetType == null) {
            throw ParseIssue.Error(ParseIssue.Reason.NETWORK_TABOOLA_MISSING_REQ_CONFIG, data = this)
        }
        // Smart casts after the null check let the nullable properties pass as non-null. The
        // argument order must match the Taboola constructor.
        return AdNetworkConfig.Taboola(
                id,
                taboolaConfig.publisher,
                taboolaConfig.mode,
                taboolaConfig.placement,
                taboolaConfig.pageType,
                taboolaConfig.targetType
        )
    }

    data class Config(
            @Expose val publisher: String?,
            @Expose val mode: String?,
            @Expose val placement: String?,
            @Expose val pageType: String?,
            @Expose val targetType: String?
    )

}
