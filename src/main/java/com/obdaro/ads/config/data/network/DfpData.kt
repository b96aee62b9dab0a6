/*
 * Turns one deserialized DFP network entry into an AdNetworkConfig.DFP and parses DFP request
 * parameters. createConfig needs the ad unit id, which comes from the JSON key "id", and throws
 * ParseIssue.Error with this data attached when it is absent; the other fields fall back to
 * defaults. parseParameter works on its own: it deserializes a separate parameter element through
 * the supplied Gson context and maps it to a Dfp parameter.
 */
package com.obdaro.ads.config.data.network

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.AdNetworkParameter.Dfp
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.ParseIssue
import com.obdaro.ads.config.ParseIssue.Reason.NETWORK_DFP_MISSING_REQ_CONFIG
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal data class DfpData(
        @Expose
        @SerializedName("id")
        val adUnitId: String?,
        @Expose
        val appOpenTemplateId: String?,
        @Expose
        val bannerRotationDelay: Int?,
        @Expose
        val headerNetworkId: String?,
        @Expose
        val attachAdId: Boolean?,
        @Expose
        val attachLocation: Boolean?
) : AdNetworkData.TypedNetworkData {
    /**
     * Defaults: bannerRotationDelay falls back to 30, and null flags become false. A header
     * network id is kept only if headerNetworks has it as a key, so "hb1" against keys {"hb2"}
     * yields null.
     */
    override fun createConfig(id: String, headerNetworks: Map<String, HeaderNetworkConfig>): AdNetworkConfig? =
            AdNetworkConfig.DFP(
                    id = id,
                    adUnitId = adUnitId ?: throw ParseIssue.Error(NETWORK_DFP_MISSING_REQ_CONFIG, data = this),
                    bannerRotationDelay = bannerRotationDelay ?: 30,
                    appOpenTemplateId = appOpenTemplateId,
                    headerNetworkId = headerNetworkId?.takeIf { headerNetworks.containsKey(it) },
                    attachAdId = attachAdId == true,
                    attachLocation = attachLocation == true
            )

    /**
     * The JSON shape of a request parameter, read only by parseParameter.
     */
    private data class RequestParamData(
            @Expose
            val adType: String?,
            @Expose
            val adSize: List<String>?
    )

    companion object {
        @JvmStatic
        fun parseParameter(context: JsonDeserializationContext, parameter: JsonElement): Dfp? =
                context.deserialize<RequestParamData>(parameter, RequestParamData::class.java)
                        ?.let {
                            // Ad type and size names are matched case-insensitively. For example,
                            // adType "Display" with adSize ["BANNER", "skyscraper"] gives
                            // Display([BANNER]). The result is null when no size is recognized,
                            // when adSize is missing or when the adType is unknown; "native"
                            // ignores adSize.
                            when (it.adType?.lowercase()) {
                                "display" -> it.adSize
                                        ?.asSequence()
                                        ?.filterNotNull()
                                        ?.mapNotNull { size ->
                                            when (size.lowercase()) {
                                                "banner" -> Dfp.AdSize.BANNER
                                                "rectangle" -> Dfp.AdSize.RECTANGLE
                                                else -> null
                                            }
                                        }
                                        ?.toList()
                                        ?.takeUnless(List<Dfp.AdSize>::isEmpty)
                                        ?.let(Dfp::Display)
                                "native" -> Dfp.Native
                                else -> null
                            }
                        }
    }
}
