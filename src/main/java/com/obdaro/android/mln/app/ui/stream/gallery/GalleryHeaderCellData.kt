/*
 * Holds what a gallery header cell in a stream shows: an article's id, title, share data, author,
 * publication time and image count, plus a mutable flag for the "next" hint. newInstance copies
 * these from an Article, and the two overrides hand the id and share data to stream and sharing
 * code.
 */
package com.obdaro.android.mln.app.ui.stream.gallery

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.util.Articles
import com.ixrotor.android.mln.streams.adapter.StreamData

data class GalleryHeaderCellData(val guid: String,
                            val galleryTitle: String?,
                            val share: Shareable.Share?,
                            val publisher: String?,
                            val epochPub: Long?,
                            val itemCount: Int,
                            var showNext: Boolean) : StreamData, Shareable {

    companion object {

        fun newInstance(article: Article, imageCount: Int, showNext: Boolean): GalleryHeaderCellData {
            return GalleryHeaderCellData(
                    article.guid,
                    article.title,
                    Articles.getShareData(article),
                    article.author,
                    article.pubEpoch ?: 0,
                    imageCount,
                    showNext)
        }
    }

    override fun getId(): String = guid

    override fun getShareData(): Shareable.Share? = share
}
