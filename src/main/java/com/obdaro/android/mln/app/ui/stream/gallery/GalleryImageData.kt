/*
 * Holds one gallery image as a serializable stream item with its URL, optional text and
 * dimensions, a load URI and optional share data. The companion factory copies the media fields
 * from a MediaEntry, and the image URL also serves as the stream id.
 */
package com.obdaro.android.mln.app.ui.stream.gallery

import com.obdaro.mlndata.content.impl.MediaEntry
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri
import com.ixrotor.android.mln.streams.adapter.StreamData
import java.io.Serializable

/**
 * As a data class, equality covers all eight fields, but getId uses only url, so two items with
 * the same url and different titles share an id yet compare unequal.
 */
data class GalleryImageData(val url: String,
                                        val title: String?,
                                        val description: String?,
                                        val credit: String?,
                                        /*
                                                    A URI to load this content
                                                */
                                        val uri: MlnUri,
                                        /*
                                            Used to share this entry externally
                                        */
                                        val share: Shareable.Share?,
                                        val width: Int?,
                                        val height: Int?
) : StreamData, Shareable, Serializable {

    // Height-to-width ratio, or null when either dimension is unknown
    val ratio: Float? by lazy {
        // Missing sizes become -1 so that one check rejects null, zero and negative values; for
        // example, width 800 and height 600 give 0.75.
        val width = this.width ?: -1
        val height = this.height ?: -1
        if (width <= 0 || height <= 0) null
        else height / width.toFloat()
    }

    /**
     * Returns the stored share as it is, so the result is null when none was given.
     */
    override fun getShareData(): Shareable.Share? = share

    override fun getId(): String {
        return url
    }

    companion object {
        @JvmStatic
        fun newInstance(entry: MediaEntry,
                        uri: MlnUri,
                        share: Shareable.Share?) = GalleryImageData(
                    entry.url,
                    entry.title,
                    entry.description,
                    entry.credit,
                    uri,
                    share,
                    entry.width,
                    entry.height
            )
    }

}
