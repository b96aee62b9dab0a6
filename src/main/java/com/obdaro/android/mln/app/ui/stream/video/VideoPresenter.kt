/*
 * Binds one VideoData to a VideoView. attachView pushes every field to the view and replays any
 * stored ad URI. setVastTag stores the first ad URI and forwards it to the attached view. The ad
 * therefore reaches the view whether the tag arrives before or after attach. detach stops
 * playback, detaches the view and drops the reference.
 */
package com.obdaro.android.mln.app.ui.stream.video

import android.net.Uri

import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.Shareable
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class VideoPresenter(private val data: VideoData) : ListPresenter<VideoPresenter.VideoView> {

    /**
     * Delegated to WeakRef, and every use goes through a safe call, so with no view the action is
     * skipped.
     */
    private var viewRef: VideoView? by WeakRef(null)
    private var vastUri: Uri? = null
    var position: Long = 0

    val content
        get() = data.content

    val shareData
        get() = data.shareData

    fun setVastTag(vastTag: String) {
        setVastTag(Uri.parse(vastTag))
    }

    fun setVastTag(vastUri: Uri) {
        // Only the first tag is kept, and later calls are ignored even with a different URI.
        if (this.vastUri == null) {
            this.vastUri = vastUri
            viewRef?.setAd(vastUri)
        }
    }

    fun recordVideoView() {
        viewRef?.run {
            // Recording happens only when a video URL exists. Inside this run, this is the URL, so
            // a null title falls back to the URL.
            data.videoUrl?.run {
                onRecordVideoView(data.subCat.parent, data.subCat, data.title ?: this)
            }
        }
    }


    override fun attachView(view: VideoView) {
        viewRef = view

        view.setVideo(data.videoUrl, data.videoExtension)
        view.setArtwork(data.stillUrl)
        view.setTopicName(null)
        view.setTitle(data.title)
        view.setContent(null)
        view.setPubDate(data.pubTime)
        view.setShare(data.share)
        // This may be null, and a tag set before attach is delivered here.
        view.setAd(vastUri)
    }

    override fun detach() {
        viewRef?.stop()
        viewRef?.detach()
        viewRef = null
    }

    override fun getViewType() = VideoView::class.java

    class Factory : StreamAdapter.PresenterFactory<VideoData, VideoView, VideoPresenter> {
        override fun createPresenter(data: VideoData) = VideoPresenter(data)
        /**
         * Every VideoData is accepted.
         */
        override fun canCreate(data: VideoData) = true
    }

    interface VideoView {
        fun detach()
        fun getShareData(): Shareable.Share?
        fun onRecordVideoView(cat: Category, subcat: Subcategory, title: String)
        fun onShare(share: Shareable.Share)
        fun setAd(vastUri: Uri?)
        fun setArtwork(imageUrl: String?)
        fun setContent(content: String?)
        fun setPubDate(pubDate: Long?)
        fun setShare(share: Shareable.Share?)
        fun setTitle(title: String?)
        fun setTopicName(topicName: String?)
        fun setVideo(videoUrl: String?, extension: String?)
        fun stop()
    }
}
