/*
 * Feeds a RecyclerView with one subcategory's articles, picking a layout and controller for each
 * from the article's primary media type and whether it has an image. setData wraps every article
 * in a StreamArticleData with its subcategory, a last-item flag and related entries, then
 * refreshes the whole list. The layout resource id doubles as the view type, so onCreateViewHolder
 * inflates it directly inside a tinted ArticleViewGroup. Attach, detach and recycle callbacks are
 * passed to the holder as setVisibility and unbind calls.
 */
package com.obdaro.android.mln.app.ui.article

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.article.controllers.AudioController
import com.obdaro.android.mln.app.ui.article.controllers.AudioImagelessController
import com.obdaro.android.mln.app.ui.article.controllers.ImageController
import com.obdaro.android.mln.app.ui.article.controllers.ImagelessController
import com.obdaro.android.mln.app.ui.article.controllers.NativeController
import com.obdaro.android.mln.app.ui.article.controllers.VideoController
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.views.ArticleViewGroup
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.impl.MediaItem.MediaType.AUDIO
import com.obdaro.mlndata.content.impl.MediaItem.MediaType.IMAGE
import com.obdaro.mlndata.content.impl.MediaItem.MediaType.VIDEO
import com.ixrotor.android.mln.kotlin.extensions.random
import com.ixrotor.android.mln.kotlin.extensions.setSize

import kotlin.jvm.JvmStatic

class ArticleAdapter : RecyclerView.Adapter<HybridArticleViewHolder>() {

    data class StreamArticleData(
        val article: Article,
        val subcategory: Subcategory,
        val isLastArticle: Boolean,
        val relatedData: List<RelatedData?>
    )

    /**
     * dataIndex is the related article's position in the list given to setData.
     */
    data class RelatedData(
        val title: String?,
        val summary: String?,
        val imageUrl: String?,
        val clickAction: ClickAction,
        val dataIndex: Int
    ) {
        companion object {
            /**
             * The image URL is the first IMAGE media entry's URL, or null when the article has
             * none.
             */
            @JvmStatic
            fun fromArticle(
                article: Article,
                index: Int
            ) = RelatedData(
                article.title,
                article.summary,
                article.getMedia(IMAGE).firstOrNull()?.entry?.url,
                article.clickAction,
                index
            )
        }
    }

    /**
     * The adapter calls HybridArticleViewHolder methods with these names: bind on binding,
     * setVisibility on attach and detach, and unbind on recycle.
     */
    interface HybridArticleAdapterViewHolder {
        fun bind(data: StreamArticleData)
        fun setVisibility(isVisible: Boolean)
        fun unbind()
    }

    private var data: List<StreamArticleData> = emptyList()

    /**
     * isLastArticle is true only for index size - 1, so with 3 articles only index 2 gets it.
     * Related entries are drawn again on every call, so random picks can change on each refresh.
     */
    fun setData(articles: List<Article>, subcategory: Subcategory) {
        this.data = articles.withIndex().map {
            StreamArticleData(
                it.value,
                subcategory,
                it.index == articles.size.dec(),
                getRelatedArticles(it.index, articles)
            )
        }.toList()

        notifyDataSetChanged()
    }

    fun getArticle(position: Int): Article? {
        // An empty list makes the range expression return null at once; otherwise positions 0 to
        // itemCount - 1 match, so with 3 items position 3 or -1 gives null.
        return when (position) {
            in itemCount.dec().takeUnless { it < 0 }?.let { 0..it } ?: return null -> data[position].article
            else -> null
        }
    }

    override fun getItemCount(): Int = data.size

    override fun getItemViewType(position: Int): Int {
        val data = data[position]
        return when (data.article.primaryMediaType) {
            IMAGE -> if (data.article.hasImage()) R.layout.article_media_image else R.layout.article_media_imageless
            VIDEO -> R.layout.article_media_video
            AUDIO -> if (data.article.hasImage()) R.layout.article_media_audio else R.layout.article_media_audio_imageless
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HybridArticleViewHolder {
        val container = ArticleViewGroup(parent.context).apply {
            setSize(width = MATCH_PARENT, height = WRAP_CONTENT)
            setTint(MobileLocalNews.getAppThemeTinter().color)
        }

        val child = LayoutInflater
            .from(parent.context)
            .inflate(viewType, container, false)
            .also(container::setNativeLayout)

        // Each layout from getItemViewType has one controller; any other id throws.
        val viewHolder: NativeController = when (viewType) {
            R.layout.article_media_audio -> AudioController(child)
            R.layout.article_media_audio_imageless -> AudioImagelessController(child)
            R.layout.article_media_image -> ImageController(child)
            R.layout.article_media_imageless -> ImagelessController(child)
            R.layout.article_media_video -> VideoController(child)
            else -> throw IllegalStateException("How the hell bruh. What even is $viewType:${container.context.resources.getResourceName(viewType)}")
        }

        return HybridArticleViewHolder(container, viewHolder)
    }

    override fun onBindViewHolder(holder: HybridArticleViewHolder, position: Int) {
        holder.bind(data[position])
    }

    override fun onViewAttachedToWindow(holder: HybridArticleViewHolder) {
        super.onViewAttachedToWindow(holder)
        // Holders learn they are on screen from attach and off screen from detach.
        holder.setVisibility(true)
    }

    override fun onViewDetachedFromWindow(holder: HybridArticleViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.setVisibility(false)
    }

    override fun onViewRecycled(holder: HybridArticleViewHolder) {
        super.onViewRecycled(holder)
        holder.unbind()
    }

    override fun onFailedToRecycleView(holder: HybridArticleViewHolder): Boolean {
        // Returning true tells RecyclerView to recycle the view anyway, after the holder is
        // unbound.
        holder.unbind()
        return true
    }

    private fun getRelatedArticles(position: Int, articles: List<Article>): List<RelatedData?> {
        // With 4 or fewer articles, every other article is returned in order with no nulls, so 3
        // articles at position 1 give articles 0 and 2.
        return if (articles.size.dec() <= 3) articles
            .withIndex()
            .filterNot { it.index == position }
            .map { RelatedData.fromArticle(it.value, it.index) }
            .toList()
        else {
            // Up to three random articles other than this one and the next, padded with nulls
            val choiceCloud = articles.indices.toList() - position - position.inc()

            val randomArticles = mutableListOf<RelatedData?>()
            var items = choiceCloud
            while (randomArticles.size < 3 && items.isNotEmpty()) {
                // Picked indices are removed from items, so no article is chosen twice.
                val randomIndex = (0 until items.size).random()
                val next = items[randomIndex]
                items -= next
                randomArticles += RelatedData.fromArticle(articles[next], next)
            }
            // The list is padded with nulls so it always ends up with three entries.
            while (randomArticles.size < 3) randomArticles += null

            return randomArticles
        }
    }
}
