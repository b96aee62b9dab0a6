/*
 * Builds a HeaderNetworkConfig.A9 from an A9 header-bidding block whose settings sit under an
 * android key. It returns null when that block or its platform UUID is missing, and throws
 * ParseIssue.Error when no usable slot is left.
 */
package com.obdaro.ads.config.data.headerbid

import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.ParseIssue
import com.obdaro.ads.config.data.filterNotNullEntries
import com.google.gson.annotations.Expose

internal data class DeviceA9Data(
    @Expose val android: A9Data?
) : HeaderNetworkData.TypedHeaderNetworkData {

    @Throws(ParseIssue.Error::class)
    override fun createConfig(id: String): HeaderNetworkConfig? {
        // A missing android object or a null or blank UUID such as spaces ends here with null, not
        // an error.
        val platformUuid = android?.platform_uuid?.takeIf { it.isNotBlank() } ?: return null
        // Entries whose key AdSize.parse cannot read are dropped, so a map with only unreadable
        // keys counts as empty below.
        val slots = android.slots
            ?.asSequence()
            ?.filterNotNullEntries()
            ?.mapNotNull { (k, v) -> HeaderNetworkConfig.A9.AdSize.parse(k)?.let { it to v } }
            ?.toMap()
        if (slots.isNullOrEmpty()) {
            throw ParseIssue.Error(ParseIssue.Reason.HEADER_EMPTY_A9_CONFIG)
        }
        return HeaderNetworkConfig.A9(
            id = id,
            platformUuid = platformUuid,
            slots = slots
        )
    }

    data class A9Data(
        @Expose val platform_uuid: String?,
        @Expose val slots: Map<String, String>?
    )
}
