/*
 * Presenter for one gallery tease item, picked by Factory only when the item's display format
 * equals the format the factory was built with. attachView stores the view and pushes the title,
 * description, images and footer into it at once. openImage, navigate and share then act through
 * that stored view. After detach the reference is null, so these actions do nothing until the next
 * attachView.
 */
package com.obdaro.android.mln.app.ui.stream.content.image

import com.obdaro.android.mln.app.ui.stream.content.image.GalleryTeaseStreamData.DisplayFormat
import com.obdaro.android.mln.categoryviewer.ArticleImageData
import com.obdaro.mlndata.content.impl.ClickAction.ScreenType
import com.obdaro.mlndata.content.impl.Shareable.Share
import com.obdaro.mlndata.content.uri.MediaFilter
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.uri.MlnWrappedUri
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class GalleryTeasePresenter(
		private val data: GalleryTeaseStreamData
) : ListPresenter<GalleryTeasePresenter.View> {

	interface View {
		fun navigate(screenType: ScreenType, contentUri: MlnUri)

		fun setImages(images: List<ArticleImageData>)

		fun setTitle(title: String?)

		fun setDescription(description: String?)

		fun setFooter(imageCount: Int, pubDate: Long?, shareable: Boolean)

		fun share(data: Share)
	}

	class Factory(private val format: DisplayFormat)
		: StreamAdapter.PresenterFactory<GalleryTeaseStreamData, View, GalleryTeasePresenter> {

		override fun canCreate(data: GalleryTeaseStreamData) = data.displayFormat == format

		override fun createPresenter(data: GalleryTeaseStreamData) = GalleryTeasePresenter(data)
	}

	private var viewRef: View? by WeakRef(null)

	override fun getViewType() = View::class.java

	/**
	 * index must be within data.images or the lookup throws. The item's content URI is wrapped
	 * with a filter for that image's URL and sent with the item's screen type.
	 */
	fun openImage(index: Int){
		val uri = MlnWrappedUri.Builder(data.contentData.clickAction.contentUri)
				.withMedia(MediaFilter.UrlFilter(data.images[index].url))
				.build()
		viewRef?.navigate(data.contentData.clickAction.screenType, uri)
	}

	fun navigate() {
		val clickAction = data.contentData.clickAction
		viewRef?.navigate(clickAction.screenType, clickAction.contentUri)
	}

	fun share() {
		// Throws when the item has no share data. The shareable flag passed to the footer in
		// attachView comes from the same null check.
		val share = data.contentData.shareData ?: throw IllegalStateException(
				"Unable to share unsharable Image Tease")
		viewRef?.share(share)
	}

	override fun attachView(view: View) {
		viewRef = view
		view.setTitle(data.contentData.title)
		view.setDescription(data.contentData.description)
		view.setImages(data.images)
		view.setFooter(data.images.size, data.contentData.pubEpoch,
				data.contentData.shareData != null)
	}

	override fun detach() {
		viewRef = null
	}
}
