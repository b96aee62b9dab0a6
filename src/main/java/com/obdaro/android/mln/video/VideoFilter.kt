package com.obdaro.android.mln.video

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.MediaItem
import java.util.Locale

/**
 * Picks the video of an article that the player handles best: an HLS stream, else an MP4 file,
 * else the first video. Its thumbnail is the image that follows it in the article's media.
 */
object VideoFilter {
    data class VideoEntry(val url: String, val title: String?, val duration: Int?, val thumbnailUrl: String?)

    private val PREFERRED_EXTENSIONS = listOf(".m3u8", ".mp4")

    @JvmStatic
    fun getMostCompatibleVideoEntry(article: Article): VideoEntry? {
        val media = article.media ?: return null
        /**
         * Keeps each item's index within the whole media list, so the thumbnail search can start
         * just after the chosen video.
         */
        val videos = media.withIndex().filter { it.value.type == MediaItem.MediaType.VIDEO && it.value.entry?.url != null }
        if (videos.isEmpty()) return null
        /**
         * The query string is removed and case is ignored, so "clip.MP4?t=1" counts as ".mp4". Any
         * .m3u8 wins over every .mp4.
         */
        val chosen = PREFERRED_EXTENSIONS.asSequence()
                .mapNotNull { ext -> videos.firstOrNull { it.value.entry.url.substringBefore('?').toLowerCase(Locale.US).endsWith(ext) } }
                .firstOrNull() ?: videos.first()
        val entry = chosen.value.entry
        /**
         * Only images that come after the chosen video count; the thumbnail is null when none
         * follows it.
         */
        val thumbnail = media.drop(chosen.index + 1)
                .firstOrNull { it.type == MediaItem.MediaType.IMAGE }?.entry?.url
        return VideoEntry(entry.url, entry.title, entry.duration, thumbnail)
    }
}
