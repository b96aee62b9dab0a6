/*
 * Turns the parsed Nativo section map into an AdNetworkConfig.Nativo. It throws ParseIssue.Error
 * when the Android map is absent or empty, or when filterNotNull leaves no sections.
 */
package com.obdaro.ads.config.data.network

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.ParseIssue
import com.obdaro.ads.config.data.filterNotNull
import com.google.gson.annotations.Expose

data class NativoData(
        @Expose val sectionUrls: SectionUrls?
) : AdNetworkData.TypedNetworkData {

    override fun createConfig(id: String, headerNetworks: Map<String, HeaderNetworkConfig>): AdNetworkConfig? {
        // A null wrapper, a null map and an empty map all fail with the same missing-config
        // reason, which is separate from the no-sections reason below.
        val sectionUrls = sectionUrls?.android?.takeUnless { it.isNullOrEmpty() }
                ?: throw ParseIssue.Error(ParseIssue.Reason.NETWORK_NATIVO_MISSING_REQ_CONFIG, data = this)
        val sections = sectionUrls.filterNotNull()
        if (sections.isEmpty()) {
            throw ParseIssue.Error(ParseIssue.Reason.NETWORK_NATIVO_MISSING_SECTION_URLS, data = this)
        }
        return AdNetworkConfig.Nativo(id, sections)
    }

    data class SectionUrls(@Expose val android: Map<String, String?>?)
}
