/*
 * Holds what one article row in a stream needs: content, image, layout flags, primary media,
 * style, image count and video URL. getId returns an identifier computed once, on first use.
 */
package com.obdaro.android.mln.app.ui.stream.content.article

import com.obdaro.android.mln.app.ui.stream.content.ContentData
import com.obdaro.android.mln.app.ui.stream.content.ContentStreamData
import com.obdaro.android.mln.categoryviewer.ArticleImageData
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.MediaEntry

data class ArticleStreamData(
		override val contentData: ContentData,
		val image: ArticleImageData?,
		val condensed: Boolean,
		val primaryMedia: MediaEntry?,
		val style: Article.Style,
		val imageCount: Int = 0,
		val videoUrl: String? = null
) : ContentStreamData {
	/**
	 * Joins guid, condensed flag and media class with no separator; guid "a1", condensed true and
	 * VIDEO give "a1trueVIDEO", and no primary media gives "a1truenull", so condensed and full
	 * rows of one article differ.
	 */
	private val dataId: String by lazy {
		"${contentData.guid}$condensed${primaryMedia?.mediaClass}"
	}

	override fun getId(): String = dataId
}
