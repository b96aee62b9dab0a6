/*
 * Stream items for two kinds of MLN ad, each carrying an image URL. getId returns the wrapped ad's
 * id, so two items built from the same ad report the same id.
 */
package com.obdaro.android.mln.ads.networks.mln.stream

import com.obdaro.android.mln.ads.networks.mln.MlnAd
import com.ixrotor.android.mln.streams.adapter.StreamData

sealed class MlnStreamData : StreamData {

    override fun getId(): String {
        return ad.id
    }

    abstract val ad: MlnAd
    abstract val imageUrl: String

    data class Box(
            override val ad: MlnAd.Box,
            override val imageUrl: String
    ) : MlnStreamData()

    data class Feed(
            override val ad: MlnAd.Feed,
            override val imageUrl: String,
            val title: String,
            val content: String
    ) : MlnStreamData()

}
