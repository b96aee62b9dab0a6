/*
 * Maps a deserialized Facebook network entry to AdNetworkConfig.Facebook.
 */
package com.obdaro.ads.config.data.network

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.ParseIssue
import com.obdaro.ads.config.ParseIssue.Reason.NETWORK_FACEBOOK_MISSING_REQ_CONFIG
import com.google.gson.annotations.Expose

internal data class FacebookData(
        @Expose
        val placement: String?
) : AdNetworkData.TypedNetworkData {
    /**
     * Placement is the only required field, and a null placement throws ParseIssue.Error with this
     * data attached. The headerNetworks map is not consulted.
     */
    override fun createConfig(id: String, headerNetworks: Map<String, HeaderNetworkConfig>): AdNetworkConfig? =
            if (placement != null) {
                AdNetworkConfig.Facebook(id, placement)
            } else {
                throw ParseIssue.Error(NETWORK_FACEBOOK_MISSING_REQ_CONFIG, data = this)
            }
}
