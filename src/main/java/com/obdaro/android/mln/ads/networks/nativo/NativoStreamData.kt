package com.obdaro.android.mln.ads.networks.nativo

import com.ixrotor.android.mln.streams.adapter.StreamData
import net.sydalor.sdk.NativoAdData

/**
 * A Nativo ad placed in a stream; wide when the stream lays it across all columns.
 */
data class NativoStreamData(val nativoAd: NativoAdData, private val wideLayout: Boolean) : StreamData, StreamData.Spannable {
    /**
     * Campaign and placement together make the id, so one campaign in two placements gives two
     * ids.
     */
    override fun getId(): String = "nativo-${nativoAd.adCampaignID}-${nativoAd.placementID}"

    /**
     * Wide data spans all columns; see StreamDataUtils.isWide.
     */
    override fun isWide(): Boolean = wideLayout
}
