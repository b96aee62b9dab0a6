/*
 * Wraps a loaded native ad as stream list data, using the ad's id as the item id and carrying the
 * wide flag.
 */
package com.obdaro.android.mln.ads.networks.facebook

import com.facebook.ads.NativeAd
import com.ixrotor.android.mln.streams.adapter.StreamData

class FacebookStreamData(
    val ad: NativeAd,
    private val wide: Boolean
) : StreamData, StreamData.Spannable {
    override fun getId(): String = ad.id
    override fun isWide(): Boolean = wide
}
