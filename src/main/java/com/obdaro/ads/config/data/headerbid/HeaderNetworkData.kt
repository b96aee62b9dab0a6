/*
 * Checks one raw header-network entry and turns it into a HeaderNetworkConfig, recording each
 * rejection in the shared ParseState instead of throwing. parse resolves the type name and checks
 * id and config. It then deserializes config through the state's Gson context into that type's
 * data class and calls its createConfig.
 */
package com.obdaro.ads.config.data.headerbid

import com.obdaro.ads.config.AdGsonAdapter
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.ParseIssue
import com.obdaro.ads.config.constants.HeaderNetworkType
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.Expose

internal data class HeaderNetworkData(
    @Expose val id: String?,
    @Expose val type: String?,
    @Expose val config: JsonElement?
) {
    fun parse(
        state: AdGsonAdapter.ParseState
    ): HeaderNetworkConfig? {
        // valueOf is case-sensitive and throws on unknown names, so a name like "a9" becomes null
        // here and is reported below as a missing type.
        val type = try {
            type?.let(HeaderNetworkType::valueOf)
        } catch (e: IllegalArgumentException) {
            null
        }
        if (type == null || id == null) {
            state.addIssue(ParseIssue.Reason.HEADER_MISSING_TYPE_OR_ID, this)
            return null
        }
        if (config == null) {
            state.addIssue(ParseIssue.Reason.HEADER_MISSING_CONFIG, this)
            return null
        }
        // Errors thrown by createConfig and malformed config JSON are both caught and recorded; a
        // plain null from createConfig is returned without recording an issue.
        return try {
            when (type) {
                HeaderNetworkType.A9 -> state.context.deserialize<DeviceA9Data>(config, DeviceA9Data::class.java)
            }.createConfig(id)
        } catch (error: ParseIssue.Error) {
            state.addIssue(error)
            null
        } catch (error: JsonSyntaxException) {
            state.addIssue(error, config)
            null
        }
    }

    /**
     * Turns the network-specific header network data into a public config model.
     */
    internal interface TypedHeaderNetworkData {
        @Throws(ParseIssue.Error::class)
        fun createConfig(id: String): HeaderNetworkConfig?
    }
}
