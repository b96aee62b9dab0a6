/*
 * Converts one Article into at most one stream item for the content stream. It first builds a
 * ContentData and a list of image sizes from the article. Then it walks the article's display
 * types in order and maps each supported type to an article item or a gallery-tease item. It
 * returns the first item that at least one configured extension accepts. If no extension accepts
 * any item, the result is null.
 */
package com.obdaro.android.mln.app.ui.stream.content

import com.obdaro.android.mln.app.ui.stream.content.article.ArticleStreamData
import com.obdaro.android.mln.app.ui.stream.content.image.GalleryTeaseStreamData
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder
import com.obdaro.android.mln.categoryviewer.ArticleImageData
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.impl.DisplayType
import com.obdaro.mlndata.content.impl.DisplayType.*
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.util.Articles
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

/**
 * The extensions decide which of the candidate items is returned, so the same article can yield
 * different items for different extension lists.
 */
class ContentStreamConverter(private val extensions: List<StreamAdapter.Extendable>) {

    fun convert(article: Article): ContentStreamData? {
        // Empty title, summary and author strings become null, and a publish epoch of 0 becomes
        // null. Duration comes from the first media item of the article's primary media type.
        val data = ContentData(article.guid,
                article.pushInfo,
                article.audienceName,
                article.clickAction,
                article.title?.takeIf { it.isNotEmpty() },
                article.summary.takeIf { it.isNotEmpty() },
                article.getMedia(article.primaryMediaType).asSequence().firstOrNull()?.entry?.duration,
                article.author?.takeIf { it.isNotEmpty() },
                Articles.getShareData(article),
                if (article.pubEpoch != 0L) article.pubEpoch else null
        )

        // Every image media item is kept in media order. The first one is the article teaser
        // image, and the count is passed along as the image total.
        val images = article.getMedia(MediaItem.MediaType.IMAGE).asSequence().map { it.entry }
                .map { ArticleImageData(it.url, it.width, it.height) }
                .toList()

        // The sequence is lazy, so types after the first accepted item are never built. For
        // example, with [ARTICLE_CONDENSED, IMAGE_GALLERY_2UP], the 2-up gallery is built only
        // when no extension accepts the condensed article.
        return article.displayTypes.asSequence()
                .mapNotNull<DisplayType, ContentStreamData> { type ->
                    // entry of the first media item matching the article's primary media type
                    val entry = article.media
                            .firstOrNull { m -> m[0].mediaClass === article.primaryMediaType }
                            ?.entry

                    // The condensed and full article items differ only in the boolean flag. Any
                    // unlisted display type maps to null, and mapNotNull drops it.
                    when (type) {
                        ARTICLE_CONDENSED -> ArticleStreamData(data, images.firstOrNull(), true, entry, article.style, images.size, entry?.url)
                        ARTICLE -> ArticleStreamData(data, images.firstOrNull(), false, entry, article.style, images.size, entry?.url)
                        // Every gallery format receives the full image list; only the display
                        // format differs.
                        IMAGE_GALLERY_SCROLLER -> GalleryTeaseStreamData(data, images, GalleryTeaseStreamData.DisplayFormat.SCROLLER)
                        IMAGE_GALLERY_1UP -> GalleryTeaseStreamData(data, images, GalleryTeaseStreamData.DisplayFormat.SINGLE)
                        IMAGE_GALLERY_2UP -> GalleryTeaseStreamData(data, images, GalleryTeaseStreamData.DisplayFormat.DOUBLE)
                        IMAGE_GALLERY_3UP -> GalleryTeaseStreamData(data, images, GalleryTeaseStreamData.DisplayFormat.TRIPLE)
                        IMAGE_GALLERY_4UP -> GalleryTeaseStreamData(data, images, GalleryTeaseStreamData.DisplayFormat.QUAD)
                        IMAGE_GALLERY_5UP -> GalleryTeaseStreamData(data, images, GalleryTeaseStreamData.DisplayFormat.QUINT)
                        else -> null
                    }
                }.firstOrNull { extensions.any { e -> e.shouldExtend(it) } }
    }

    companion object {
        /**
         * Lets Java callers write ContentStreamConverter.from(builder) without going through
         * Companion.
         */
        @JvmStatic
        fun from(builder: StreamExtensionBuilder): ContentStreamConverter {
            // The builder creates the extension list once, and the new converter keeps that list
            // for all later conversions.
            return ContentStreamConverter(builder.createExtensions())
        }
    }
}
