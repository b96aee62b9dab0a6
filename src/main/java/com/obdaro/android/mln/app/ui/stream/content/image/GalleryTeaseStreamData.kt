/*
 * Stream item that pairs content with its images and a display format, whose enum value names the
 * layout used to draw it.
 */
package com.obdaro.android.mln.app.ui.stream.content.image

import android.support.annotation.LayoutRes
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.content.ContentData
import com.obdaro.android.mln.app.ui.stream.content.ContentStreamData
import com.obdaro.android.mln.categoryviewer.ArticleImageData

data class GalleryTeaseStreamData(
		override val contentData: ContentData,
		val images: List<ArticleImageData>,
		val displayFormat: DisplayFormat
) : ContentStreamData {

	enum class DisplayFormat(@LayoutRes val layout: Int) {
		SINGLE(R.layout.view_gallery_tease_1up),
		DOUBLE(R.layout.view_gallery_tease_2up),
		TRIPLE(R.layout.view_gallery_tease_3up),
		QUAD(R.layout.view_gallery_tease_4up),
		QUINT(R.layout.view_gallery_tease_5up),
		SCROLLER(R.layout.view_gallery_tease_scroll)
	}

	/**
	 * Guid followed by the enum name, so guid abc in QUAD gives abcQUAD and one content shown in
	 * two formats gets two ids. It is built once, on first use.
	 */
	private val dataId: String by lazy { contentData.guid + displayFormat }

	override fun getId(): String = dataId
}
