/*
 * Keeps a playlist of videos built from articles and drives a View held through WeakRef. attach()
 * shows the current video, and setContent() rebuilds the playlist while keeping whatever is on
 * screen. detach() unloads the video and clears the playing state. Changes to isPlaying switch the
 * view's playing locks. Ads are requested with each load until hasShownAd becomes true.
 */
package com.obdaro.android.mln.video

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.util.Articles
import com.ixrotor.android.mln.content.filterWithMediaTypes
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import java.io.Serializable
import kotlin.properties.Delegates

class FullscreenVideoViewerPresenter(
        hasShownAd: Boolean,
        initialVideo: Video?
) {

    data class Video(
            val url: String,
            val guid: String,
            val title: String?,
            val shareable: Shareable.Share?
    ) : Serializable

    interface View {
        fun loadVideo(video: Video, withAds: Boolean)
        fun endView()
        fun unloadVideo()
        fun share(shareData: Shareable.Share)
        fun enablePlayingLocks(enable: Boolean)
    }

    internal var viewRef: View? by WeakRef(null)
        private set

    private var playlist: List<Video> = initialVideo?.let { listOf(it) } ?: emptyList()
    /**
     * This is 0 when there is an initial video and -1 otherwise, so currentVideo stays null until
     * setContent supplies a list.
     */
    private var playIndex = playlist.size - 1
    private var loadedVideo: Video? = null
    /**
     * The view is only called when the value actually changes, so assigning the same value twice
     * does nothing.
     */
    var isPlaying: Boolean by Delegates.observable(false) { _, old, new ->
        if (old != new) {
            viewRef?.enablePlayingLocks(new)
        }
    }

    var hasShownAd: Boolean = hasShownAd
        private set

    val currentVideo: Video?
        get() = playlist.getOrNull(playIndex)

    fun attach(view: View) {
        viewRef = view
        loadCurrentVideo()
    }

    fun detach() {
        viewRef?.unloadVideo()
        viewRef?.enablePlayingLocks(false)
        viewRef = null
        isPlaying = false
        loadedVideo = null
    }

    fun setContent(content: List<Article>, startArticleFilter: ((Article) -> Boolean)?) {
        val oldVideo = currentVideo
        val videos = content.asSequence()
                .filterWithMediaTypes(MediaItem.MediaType.VIDEO)
                .mapNotNull(this::parseVideo)
                .toMutableList()

        // The old video takes preference over the start article; if it is missing from the
        // new set it is inserted at the start article's position
        var idx = 0
        if (startArticleFilter != null) {
            val startArticle = content.firstOrNull(startArticleFilter)
            // If the start article has no playable video, or none matches the filter, this gives
            // -1.
            idx = videos.indexOfFirst { it.guid == startArticle?.guid }
        }

        if (oldVideo != null) {
            // Data class equality compares url, guid, title and shareable, so an article whose
            // title or share data changed counts as a different video.
            val oldIndex = videos.indexOf(oldVideo)
            if (oldIndex >= 0) {
                idx = oldIndex
            } else {
                // oldVideo doesn't exist in new set, have to add it
                idx = Math.max(0, idx)
                videos.add(idx, oldVideo)
            }
        }

        // This is reached only when there was no old video and a start filter failed to match. In
        // that case the playlist is left as it was and the view is closed.
        if (idx < 0) {
            viewRef?.endView()
        } else {
            playlist = videos
            playIndex = idx
            loadCurrentVideo()
        }
    }

    fun updateHasShownAd(hasShownAd: Boolean) {
        this.hasShownAd = hasShownAd
    }

    fun endVideo() {
        // Clearing loadedVideo lets a later loadCurrentVideo reload the same video and enable the
        // locks again.
        loadedVideo?.let { _ ->
            loadedVideo = null
            viewRef?.unloadVideo()
        }
    }

    fun shareVideo() {
        currentVideo?.shareable?.let { viewRef?.share(it) }
    }

    private fun parseVideo(article: Article): Video? {
        return VideoFilter.getMostCompatibleVideoEntry(article)?.let {
            Video(it.url, article.guid, it.title ?: article.title, Articles.getShareData(article))
        }
    }

    private fun loadCurrentVideo() {
        val video = currentVideo
        val v = viewRef
        // The same video is never loaded twice, so repeated attach or setContent calls do not
        // restart playback.
        if (video != null && loadedVideo != video && v != null) {
            if (loadedVideo == null) {
                // enable playing locks when the first video gets loaded
                v.enablePlayingLocks(true)
            }
            loadedVideo = video
            v.loadVideo(video, !hasShownAd)
        }
    }
}
