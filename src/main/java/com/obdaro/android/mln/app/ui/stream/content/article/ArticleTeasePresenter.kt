/*
 * Drives one article teaser row. attachView copies the ArticleStreamData fields into a View
 * through its setters, and the share, navigate and launch methods pass user actions to that same
 * View. The view is kept in a WeakRef-delegated property that detach sets to null, so actions made
 * after detach, or before attachView, reach no view. Factory picks this presenter for data whose
 * condensed flag and primary media class equal its own.
 */
package com.obdaro.android.mln.app.ui.stream.content.article

import com.obdaro.android.mln.categoryviewer.ArticleImageData
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.uri.MlnUri
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class ArticleTeasePresenter(private val data: ArticleStreamData) : ListPresenter<ArticleTeasePresenter.View> {

	/**
	 * Set in attachView and cleared in detach; every action reads it with ?. and skips the call
	 * when it is null.
	 */
	private var viewRef: ArticleTeasePresenter.View? by WeakRef(null)

	/**
	 * Notifies the view before dropping the reference, while it can still be reached.
	 */
	override fun detach() {
		viewRef?.detach()
		viewRef = null
	}

	override fun getViewType(): Class<View> = View::class.java

	fun share() {
		// Throws when the content has no shareData, whether or not a view is attached. setFooter
		// is told the same condition through its second argument.
		val shareData = data.contentData.shareData ?: throw IllegalStateException("Unable to share unsharable article")
		viewRef?.share(shareData)
	}

	fun navigate() {
		viewRef?.navigate(data.contentData.clickAction)
	}

	fun launchAudio() {
		val contentUri = data.contentData.clickAction.contentUri
		// All three launch methods share this guard: without an articleFilter on the click
		// action's content URI they do nothing.
		if (contentUri.articleFilter != null) {
			viewRef?.onLaunchAudio(contentUri)
		}
	}

	fun launchVideoStream() {
		val contentUri = data.contentData.clickAction.contentUri
		if (contentUri.articleFilter != null) {
			viewRef?.onLaunchVideoStream(contentUri)
		}
	}

	fun launchImageStream() {
		val contentUri = data.contentData.clickAction.contentUri
		if (contentUri.articleFilter != null) {
			viewRef?.onLaunchImageStream(contentUri)
		}
	}

	override fun attachView(view: ArticleTeasePresenter.View) {
		this.viewRef = view

		view.setMediaType(data.primaryMedia?.mediaClass, data.imageCount, data.contentData.duration)

		// Only video media gets a video URL; other media types never call setVideoUrl.
		if (data.primaryMedia?.mediaClass == MediaItem.MediaType.VIDEO) {
			view.setVideoUrl(data.videoUrl)
		}

		view.setStyle(data.style)
		view.setTitle(data.contentData.title)

		var description: String? = data.contentData.description
		// Caps the text at 800 characters: a 1000-character description becomes its first 800, and
		// an 800-character one is passed on whole.
		if (description != null && description.length >= 800) {
			description = description.substring(0, 800)
		}

		view.setDescription(description, data.contentData.duration)
		view.setImage(data.image)
		view.setFooter(data.contentData.pubEpoch, data.contentData.shareData != null)
	}

	class Factory(private val condensed: Boolean, private val mediaType: MediaItem.MediaType?) :
			StreamAdapter.PresenterFactory<ArticleStreamData, View, ArticleTeasePresenter> {

		override fun createPresenter(data: ArticleStreamData) = ArticleTeasePresenter(data)

		/**
		 * A null mediaType accepts only data with no primary media. For example, Factory(true,
		 * VIDEO) accepts only condensed rows whose primary media class is VIDEO.
		 */
		override fun canCreate(data: ArticleStreamData) = data.condensed == condensed
				&& data.primaryMedia?.mediaClass == mediaType

	}

	/**
	 * The attachView setters fill the row, and the action methods receive what the presenter
	 * forwards.
	 */
	interface View {
		fun share(data: Shareable.Share)
		fun detach()
		fun setDescription(description: String?, duration: Int?)
		fun setFooter(date: Long?, isSharable: Boolean)
		fun setImage(image: ArticleImageData?)
		fun setTitle(title: String?)
		fun navigate(clickAction: ClickAction)
		fun onLaunchAudio(content: MlnUri)
		fun onLaunchVideoStream(content: MlnUri)
		fun onLaunchImageStream(content: MlnUri)
		fun setStyle(style: Article.Style)
		fun setVideoUrl(videoUrl: String?)
		fun setMediaType(mediaType: MediaItem.MediaType?, imageCount: Int, videoDuration: Int?)
	}
}
