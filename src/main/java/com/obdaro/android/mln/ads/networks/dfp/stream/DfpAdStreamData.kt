/*
 * Stream item that carries a loaded native ad and its image URL, and exposes the given id and wide
 * flag to the stream adapter.
 */
package com.obdaro.android.mln.ads.networks.dfp.stream

import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.ixrotor.android.mln.streams.adapter.StreamData

data class DfpAdStreamData(val nativeAd : UnifiedNativeAd, private val id: String, private val isWide : Boolean, val imageUrl : String): StreamData, StreamData.Spannable {
    override fun getId(): String = id

    override fun isWide(): Boolean = isWide
}
