/*
 * Checks one raw ad-network entry and builds its AdNetworkConfig, reporting each rejection to the
 * shared ParseState and returning null. parse checks the type name, id and config, then
 * deserializes config into the class for that network. It passes the already parsed header-bid
 * configs on to createConfig, so a network can depend on one or more of them.
 */
package com.obdaro.ads.config.data.network

import com.obdaro.ads.config.AdGsonAdapter
import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.ParseIssue
import com.obdaro.ads.config.constants.NetworkType
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.Expose

internal data class AdNetworkData(
    @Expose val id: String?,
    @Expose val type: String?,
    @Expose val config: JsonElement?
) {
    fun parse(
        state: AdGsonAdapter.ParseState,
        headerBidConfig: Map<String, HeaderNetworkConfig>
    ): AdNetworkConfig? {
        // Unknown or wrongly cased names make valueOf throw; the catch turns that into null so the
        // entry is reported as NETWORK_MISSING_TYPE_OR_ID.
        val type = try {
            type?.let(NetworkType::valueOf)
        } catch (e: IllegalArgumentException) {
            null
        }
        if (type == null || id == null) {
            state.addIssue(ParseIssue.Reason.NETWORK_MISSING_TYPE_OR_ID, this)
            return null
        }
        if (config == null) {
            state.addIssue(ParseIssue.Reason.NETWORK_MISSING_CONFIG, this)
            return null
        }
        val context = state.context
        return try {
            // Every branch's class needs a createConfig(id, headerNetworks) method for the chained
            // call to compile, and with no else branch each new NetworkType constant needs its own
            // branch here.
            when (type) {
                NetworkType.DFP -> context.deserialize<DfpData>(config, DfpData::class.java)
                NetworkType.MLN -> context.deserialize<MlnData>(config, MlnData::class.java)
                NetworkType.FACEBOOK -> context.deserialize<FacebookData>(config, FacebookData::class.java)
                NetworkType.VAST -> context.deserialize<VastData>(config, VastData::class.java)
                NetworkType.NATIVO -> context.deserialize<NativoData>(config, NativoData::class.java)
                NetworkType.TABOOLA -> context.deserialize<TaboolaData>(config, TaboolaData::class.java)
            }.createConfig(id, headerBidConfig)
                ?: run {
                    state.addIssue(ParseIssue.Reason.NETWORK_INVALID_CONFIG, this)
                    null
                }
        } catch (error: ParseIssue.Error) {
            state.addIssue(error)
            null
        } catch (error: JsonSyntaxException) {
            // Malformed JSON is reported against this whole entry rather than just its config
            // element.
            state.addIssue(error, this)
            null
        }
    }

    /**
     * Turns the network-specific ad network data into a public config model.
     */
    internal interface TypedNetworkData {
        /**
         * Input the header bid networks in case the ad depends on one or more
         */
        fun createConfig(id: String, headerNetworks: Map<String, HeaderNetworkConfig>): AdNetworkConfig?
    }
}
