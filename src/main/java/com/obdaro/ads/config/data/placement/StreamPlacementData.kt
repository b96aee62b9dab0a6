/*
 * Holds stream placement settings read from the placement's settings JSON and builds a
 * PlacementConfig.Stream from them, supplying defaults for anything missing.
 */
package com.obdaro.ads.config.data.placement

import com.obdaro.ads.config.PlacementConfig
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.Expose

internal class StreamPlacementData(
    @field:Expose val phone: StreamSetting?
) : PlacementConfigData.TypedPlacementSetting {

    internal data class StreamSetting(
        @field:Expose val minimumSpacing: Int?,
        @field:Expose val firstPlacement: Int?
    )

    /**
     * Missing phone settings or fields fall back to spacing 3 and first placement 2; for example
     * {"phone":{"minimumSpacing":5}} yields 5 and 2.
     */
    override fun createPlacement(networks: List<PlacementConfig.NetworkOrderEntry>, targeting: Map<String, String>): PlacementConfig =
        PlacementConfig.Stream(
            networkOrder = networks,
            targeting = targeting,
            minimumSpacing = phone?.minimumSpacing ?: 3,
            firstPlacement = phone?.firstPlacement ?: 2
        )

    companion object {
        /**
         * Absent settings, or a deserialize result of null, produce an instance with null phone,
         * so the defaults above apply.
         */
        @Throws(JsonSyntaxException::class)
        fun parse(context: JsonDeserializationContext, data: JsonElement?) =
            data?.let { context.deserialize(it, StreamPlacementData::class.java) as StreamPlacementData? } ?: StreamPlacementData(null)
    }
}
