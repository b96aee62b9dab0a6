/*
 * Turns one parsed placement entry into a PlacementConfig by resolving each waterfall entry's
 * network id against the supplied networks map and attaching any request parameter. Problems are
 * recorded on the shared ParseState instead of aborting the whole parse. Bad entries are dropped,
 * but an empty waterfall or unreadable settings make the placement itself null. After the
 * waterfall is built, the placement id selects a TypedPlacementSetting, and that setting builds
 * the final config subtype.
 */
package com.obdaro.ads.config.data.placement

import com.obdaro.ads.config.AdGsonAdapter
import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.ParseIssue
import com.obdaro.ads.config.PlacementConfig
import com.obdaro.ads.config.constants.NetworkType
import com.obdaro.ads.config.constants.PlacementId
import com.obdaro.ads.config.data.filterNotNull
import com.obdaro.ads.config.data.network.DfpData
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.Expose

internal data class PlacementConfigData(
    @field:Expose val networkOrder: List<OrderEntryData?>?,
    @field:Expose val settings: JsonElement?,
    @field:Expose val targeting: Map<String, String?>?
) {

    /**
     * A null networkOrder and a list whose entries all fail both give PLACEMENT_EMPTY_WATERFALL
     * and null, while null list elements are skipped without any issue.
     */
    fun createConfig(state: AdGsonAdapter.ParseState, placementId: PlacementId, networks: Map<String, AdNetworkConfig>) : PlacementConfig? =
        // Entries that fail to parse are reported and left out of the waterfall
        (networkOrder?.asSequence()?.filterNotNull()?.mapNotNull {
            try {
                it.createEntry(state.context, networks)
            } catch (e: ParseIssue.Error) {
                state.addIssue(e)
                null
            } catch (e: JsonSyntaxException) {
                state.addIssue(e, it)
                null
            }
        }?.toList() ?: run {
            // The non-local return leaves createConfig directly, so the let block below only ever
            // sees a real list.
            state.addIssue(ParseIssue.Reason.PLACEMENT_EMPTY_WATERFALL, this)
            return null
        }).let { waterfall ->
            if (waterfall.isEmpty()) {
                state.addIssue(ParseIssue.Reason.PLACEMENT_EMPTY_WATERFALL, this)
                return null
            }
            // A missing targeting map becomes an empty map, so every placement subtype receives
            // non-null targeting.
            val targeting = targeting?.filterNotNull() ?: emptyMap()
            try {
                when (placementId) {
                    // Only IN_STREAM reads the settings JSON; every other placement id ignores
                    // settings and gets PlacementConfig.Other.
                    PlacementId.IN_STREAM -> StreamPlacementData.parse(state.context, settings)
                    else -> TypedPlacementSetting.DEFAULT
                }.createPlacement(waterfall, targeting)
            } catch (e: JsonSyntaxException) {
                // A settings deserialization failure discards the whole placement, even when its
                // waterfall is valid.
                state.addIssue(e, settings)
                null
            }
        }

    /**
     * Strategy that lets a placement type turn the finished waterfall and targeting into its own
     * PlacementConfig subtype.
     */
    interface TypedPlacementSetting {
        object DEFAULT : TypedPlacementSetting {
            override fun createPlacement(networks: List<PlacementConfig.NetworkOrderEntry>, targeting: Map<String, String>) =
                PlacementConfig.Other(networks, targeting)
        }

        fun createPlacement(networks: List<PlacementConfig.NetworkOrderEntry>, targeting: Map<String, String>) : PlacementConfig
    }

    /**
     * One waterfall slot, naming a network by its key in the networks map plus an optional raw
     * request parameter.
     */
    internal data class OrderEntryData(
        @field:Expose val networkId: String?,
        @field:Expose val networkParam: JsonElement?
    ) {
        /**
         * Throws PLACEMENT_INVALID_NETWORK_ID when networkId is null or not in networks. A JSON
         * null parameter counts as no parameter, and any non-null parameter is accepted only for
         * DFP networks.
         */
        @Throws(ParseIssue.Error::class, JsonSyntaxException::class)
        fun createEntry(context: JsonDeserializationContext, networks: Map<String, AdNetworkConfig>) : PlacementConfig.NetworkOrderEntry =
            networkId?.let { networkId ->
                networks[networkId]?.let { network ->
                    PlacementConfig.NetworkOrderEntry(
                        id = network.id,
                        requestParameter = networkParam?.takeIf { it != JsonNull.INSTANCE }?.let { parameterData ->
                            when (network.type) {
                                // A DFP parameter that parses to null is rejected rather than
                                // stored as absent.
                                NetworkType.DFP -> DfpData.parseParameter(context, parameterData) ?: throw ParseIssue.Error(ParseIssue.Reason.PLACEMENT_INVALID_REQUEST_PARAMETER, data = this)
                                else -> throw ParseIssue.Error(ParseIssue.Reason.PLACEMENT_NETWORK_TYPE_DOES_NOT_SUPPORT_REQ_PARAM, data = this)
                            }
                        }
                    )
                }
            } ?: throw ParseIssue.Error(ParseIssue.Reason.PLACEMENT_INVALID_NETWORK_ID, data = this)
    }
}
