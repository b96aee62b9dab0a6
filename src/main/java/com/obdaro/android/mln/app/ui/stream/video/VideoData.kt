/*
 * Turns a content Article into an immutable, serializable video item for the stream list. The
 * first image media entry gives the still URL, and VideoFilter picks the most compatible video
 * entry, which supplies the video URL, duration and thumbnail. The item acts as both a stream
 * entry, with its guid as id, and a share source.
 */
package com.obdaro.android.mln.app.ui.stream.video

import com.obdaro.android.mln.video.VideoFilter
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.util.Articles
import com.ixrotor.android.mln.streams.adapter.StreamData

import java.io.Serializable

data class VideoData(val guid: String, val subCat: Subcategory, val title: String?, val content: String?,
                     val pubTime: Long?, val share: Shareable.Share?, val stillUrl: String?,
                     val thumbnail: String?, val videoUrl: String?, val videoDuration: Int?,
                     val videoExtension: String?) : StreamData, Shareable, Serializable {

    companion object {
        fun newInstance(article: Article, subCat: Subcategory): VideoData {
            val mediaEntry = article.getMedia(MediaItem.MediaType.IMAGE)
                    .firstOrNull()
                    ?.entry

            val stillUrl = mediaEntry?.url

            val mostCompatibleVideoEntry = VideoFilter.getMostCompatibleVideoEntry(article)
            // If there is no compatible video entry, or it has no thumbnail, the thumbnail falls
            // back to stillUrl, which can itself be null.
            val thumbnailUrl: String? = mostCompatibleVideoEntry?.thumbnailUrl ?: stillUrl

            // The article summary becomes content, and videoExtension is always null when built
            // here.
            return VideoData(article.guid, subCat, article.title, article.summary,
                    article.pubEpoch, Articles.getShareData(article), stillUrl, thumbnailUrl,
                    mostCompatibleVideoEntry?.url, mostCompatibleVideoEntry?.duration, null)
        }//TODO: update the schema to include extension
    }

    override fun getShareData() = share

    override fun getId() = guid

}
