/*
 * Registers a Gson deserializer that turns raw AdConfigData into an AdConfiguration in three
 * ordered passes: header networks first, then ad networks that are given the header networks, then
 * placements grouped by context that are given the ad networks. Each pass uses a ParseState whose
 * phase is swapped through copy, while every copy keeps the same issue list. Problems from every
 * phase are therefore collected rather than stopping the parse. Entries that fail are dropped, and
 * the collected issues are returned with the config.
 */
package com.obdaro.ads.config

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.PlacementId
import com.obdaro.ads.config.data.AdConfigData
import com.obdaro.ads.config.data.filterNotNullEntries
import com.obdaro.ads.config.data.headerbid.HeaderNetworkData
import com.obdaro.ads.config.data.network.AdNetworkData
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class AdGsonAdapter : JsonDeserializer<AdConfiguration> {

    companion object {
        /**
         * Returns the builder that registerTypeAdapter hands back, so the call can be chained in
         * further builder setup.
         */
        @JvmStatic
        fun adapt(builder: GsonBuilder): GsonBuilder =
            builder.registerTypeAdapter(
                AdConfiguration::class.java,
                AdGsonAdapter()
            )
    }

    /**
     * A data class copy keeps the same issues list reference, so issues added through any copied
     * state land in one list. The phase only tags issues added after it is set.
     */
    data class ParseState(
        val context: JsonDeserializationContext,
        val phase: ParseIssue.Phase = ParseIssue.Phase.Init,
        internal val issues: MutableList<ParseIssue> = mutableListOf()
    ) {
        /**
         * Each overload stamps the new issue with the phase held by this state at the time of the
         * call.
         */
        fun addIssue(
            reason: ParseIssue.Reason,
            data: Any? = null,
            cause: Throwable? = null
        ) {
            issues += ParseIssue(
                reason = reason,
                phase = phase,
                data = data,
                cause = cause
            )
        }

        fun addIssue(error: ParseIssue.Error) {
            issues += ParseIssue(
                reason = error.reason,
                phase = phase,
                data = error.data,
                cause = error.cause
            )
        }

        /**
         * Any throwable is recorded under UNEXPECTED_EXCEPTION, with optional data for context.
         */
        fun addIssue(throwable: Throwable, data: Any? = null) {
            issues += ParseIssue(
                reason = ParseIssue.Reason.UNEXPECTED_EXCEPTION,
                phase = phase,
                data = data,
                cause = throwable
            )
        }
    }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): AdConfiguration {

        var state = ParseState(context = context)

        // The raw structure is mapped by the surrounding Gson context, and only the conversion
        // into config types below reports issues.
        val data: AdConfigData =
            context
                .deserialize(json, AdConfigData::class.java)

        // The phase changes before the header networks are parsed, so their issues are tagged
        // HeaderNetwork and not Init.
        state = state.copy(phase = ParseIssue.Phase.HeaderNetwork)

        // Entries whose parse returns null are dropped. associateBy keeps the last entry for a
        // repeated id, so two header networks with id "a" leave only the second one.
        val headerNetworks: Map<String, HeaderNetworkConfig> =
            data.headerNetworks
                ?.asSequence()
                ?.mapNotNull { headerNetworkData: HeaderNetworkData ->
                    headerNetworkData.parse(state)
                }
                ?.associateBy { headerNetworkConfig: HeaderNetworkConfig ->
                    headerNetworkConfig.id
                }
                .orEmpty()

        state = state.copy(phase = ParseIssue.Phase.AdNetwork)

        // Ad networks are parsed against the finished header map, which is why the header pass
        // must run first.
        val adNetworks: Map<String, AdNetworkConfig> =
            data.networks
                ?.asSequence()
                ?.mapNotNull { adNetworkData: AdNetworkData ->
                    adNetworkData.parse(state, headerNetworks)
                }
                ?.associateBy { adNetworkConfig: AdNetworkConfig ->
                    adNetworkConfig.id
                }
                .orEmpty()

        state = state.copy(phase = ParseIssue.Phase.Placement())

        val contextsConfig: Map<ContextId, Map<PlacementId, PlacementConfig>> =
            data.placements
                ?.asSequence()
                ?.filterNotNullEntries()
                ?.mapNotNull { (contextKey, contextData) ->
                    // parse and validate context id
                    val contextId: ContextId = ContextId.parse(contextKey)
                        ?: run {
                            // An unparsable context key is reported with the raw key, and the
                            // whole context is skipped without looking at its placements.
                            state.addIssue(
                                reason = ParseIssue.Reason.PLACEMENT_INVALID_CONTEXT_ID,
                                data = contextKey
                            )
                            return@mapNotNull null
                        }
                    // add context to parse state
                    state =
                        state.copy(phase = ParseIssue.Phase.Placement(contextId = contextId))

                    val contextConfig: Map<PlacementId, PlacementConfig> =
                        contextData.asSequence()
                            .filterNotNullEntries()
                            .mapNotNull { (placementKey, placementData) ->
                                // parse and validate placement id
                                val placementId: PlacementId = PlacementId.parse(placementKey)
                                    ?: run {
                                        // An unparsable placement key is reported and only that
                                        // placement is skipped. The other placements in the
                                        // context are still parsed.
                                        state.addIssue(
                                            reason = ParseIssue.Reason.PLACEMENT_INVALID_PLACEMENT_ID,
                                            data = placementKey
                                        )
                                        return@mapNotNull null
                                    }
                                // placement is only added to the state handed to the config
                                placementData.createConfig(
                                    state = state.copy(
                                        phase = ParseIssue.Phase.Placement(
                                            contextId = contextId,
                                            placementId = placementId
                                        )
                                    ),
                                    placementId = placementId,
                                    networks = adNetworks,
                                )?.let { placementConfig: PlacementConfig ->
                                    placementId to placementConfig
                                }
                            }
                            .toMap()

                    // A context with no usable placements is reported, tagged with its context id,
                    // and left out of the result.
                    if (contextConfig.isEmpty()) {
                        state.addIssue(
                            reason = ParseIssue.Reason.PLACEMENT_EMPTY_CONTEXT_CONFIG,
                        )
                        return@mapNotNull null
                    }
                    contextId to contextConfig
                }?.toMap().orEmpty()

        // toList takes a snapshot of the shared issue list for the returned configuration.
        return AdConfiguration(
            header = headerNetworks,
            adNetworks = adNetworks,
            contextsConfig = contextsConfig,
            parseIssues = state.issues.toList()
        )
    }
}
