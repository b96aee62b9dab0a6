package com.obdaro.ads.config

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.PlacementId

/**
 * The whole ad configuration: header bidding and ad networks by id, the placements of each
 * context, and what could not be parsed.
 */
class AdConfiguration(
    header: Map<String, HeaderNetworkConfig>,
    val adNetworks: Map<String, AdNetworkConfig>,
    private val contextsConfig: Map<ContextId, Map<PlacementId, PlacementConfig>>,
    parseIssues: List<ParseIssue>
) {
    /**
     * Both hold what the constructor was given, under public names.
     */
    val headerNetworks: Map<String, HeaderNetworkConfig> = header
    /**
     * Parse issues sit beside the parsed parts; they do not empty the configuration.
     */
    val parseErrors: List<ParseIssue> = parseIssues

    /**
     * A placement the configuration does not name is NONE, which requests no ads.
     */
    fun getPlacement(contextId: ContextId, placementId: PlacementId): PlacementConfig =
        contextsConfig[contextId]?.get(placementId) ?: PlacementConfig.NONE
}
