/*
 * Extension helpers that narrow Sequences and RxJava Observables of content elements: categories,
 * subcategories, articles and their media. Category and subcategory sequences are filtered by type
 * or id and flattened into subcategories. Articles are filtered by id, publish time, display end
 * and media type. Feed path providers are turned into article streams through a ContentRetriever
 * and merged into one Observable, optionally paired with their provider. Most filters have a
 * Sequence form, which drops null elements first, and an Observable form, which takes non-null
 * articles.
 */
package com.ixrotor.android.mln.content

import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.ContentRetriever
import com.obdaro.mlndata.content.ContentStructureElement
import com.obdaro.mlndata.content.FeedPathProvider
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.MediaItem.MediaType
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.content.uri.MlnUris
import com.obdaro.mlndata.content.util.Articles

import org.joda.time.DateTime

import rx.Observable
import rx.lang.kotlin.toObservable

/**
 * Passing no types yields an empty sequence, since nothing is contained in an empty vararg array.
 */
fun Sequence<Category?>.filterType(@Category.CategoryType vararg type: Int): Sequence<Category> = filterNotNull().filter {
    it.type in type
}

fun Sequence<Subcategory?>.filterType(vararg type: SubcategoryType): Sequence<Subcategory> = filterNotNull().filter {
    it.subcategoryType in type
}

fun <C: ContentStructureElement> Sequence<C?>.filterId(vararg id: String): Sequence<C> = filterNotNull().filter {
    it.id in id
}

fun Sequence<Category>.toSubcategories(): Sequence<Subcategory> = flatMap { it.subcategories.asSequence() }

fun Sequence<Article?>.filterId(articleId: String): Sequence<Article> = filterNotNull().filter { it.guid == articleId }
fun Observable<Article>.filterId(articleId: String): Observable<Article> = filter { it.guid == articleId }

/**
 * A missing pubEpoch counts as 0, so such an article passes only when epoch is negative; with
 * epoch 0 it is dropped.
 */
fun Sequence<Article?>.filterNewerThan(epoch: Long): Sequence<Article> = filterNotNull().filter { (it.pubEpoch ?: 0) > epoch }
fun Observable<Article>.filterNewerThan(epoch: Long): Observable<Article> = filter { (it.pubEpoch ?: 0) > epoch }

fun Sequence<Article?>.filterDisplayEndingBefore(time: DateTime): Sequence<Article> = filterNotNull().filter {
    // Joda's DateTime.parse throws on text it cannot parse, which stops the traversal of the
    // sequence.
    val endTime = it.endDisplay?.let { DateTime.parse(it) }
    endTime?.isBefore(time) ?: false
}
fun Observable<Article>.filterDisplayEndingBefore(time: DateTime): Observable<Article> = filter {
    // A parse failure inside this filter reaches subscribers as an error.
    val endTime = it.endDisplay?.let { DateTime.parse(it) }
    endTime?.isBefore(time) ?: true
}

fun Sequence<Article?>.filterPubEpocBefore(time: DateTime): Sequence<Article> = filterNotNull().filter {
    // pubEpoch is read by Joda as milliseconds since the epoch.
    val pubTime = it.pubEpoch?.let { DateTime(it) }
    pubTime?.isBefore(time) ?: true
}
fun Observable<Article>.filterPubEpocBefore(time: DateTime): Observable<Article> = filter {
    val pubTime = it.pubEpoch?.let { DateTime(it) }
    pubTime?.isBefore(time) ?: false
}

fun Sequence<Article?>.filterPubEpochAfter(time: DateTime): Sequence<Article> = filterNotNull().filter {
    val pubTime = it.pubEpoch?.let { DateTime(it) }
    pubTime?.isAfter(time) ?: false
}
fun Observable<Article>.filterPubEpochAfter(time: DateTime): Observable<Article> = filter {
    val pubTime = it.pubEpoch?.let { DateTime(it) }
    pubTime?.isAfter(time) ?: false
}

fun Sequence<Article?>.toMediaItems(vararg types: MediaType): Sequence<MediaItem> = filterNotNull().flatMap {
    it.getMedia(*types).asSequence()
}
/**
 * The Sequence form asks Article.getMedia for the types, but this one filters the full media list
 * itself and emits each match as its own item.
 */
fun Observable<Article>.toMediaItems(vararg types: MediaType): Observable<MediaItem> = flatMap {
    it.media.asSequence().filter { it.type in types }.toObservable()
}

fun Sequence<Article?>.filterWithMediaTypes(vararg types: MediaType): Sequence<Article> = filterNotNull().filter {
    it.media.asSequence().any { it.type in types }
}
fun Observable<Article>.filterWithMediaTypes(vararg types: MediaType): Observable<Article> = filter {
    it.media.asSequence().any { it.type in types }
}

/**
 * toList forces the lazy map, so getContent is called for every provider at once, when this runs.
 * merge then subscribes to all streams together, so articles from different providers may
 * interleave.
 */
fun Sequence<FeedPathProvider>.mergeContent(retriever: ContentRetriever): Observable<Article> {
    return map(retriever::getContent)
            .toList()
            .let { Observable.merge(it) }
}

fun Iterable<FeedPathProvider>.mergeContent(retriever: ContentRetriever): Observable<Article> {
    return map(retriever::getContent).toList().let { Observable.merge(it) }
}

fun Article.compareTo(article: Article?): Any {
    return if (article == null) false else Articles.compare(this, article)

}

/**
 * The category and subcategory lookups are returned as Sequences, while resolveContent returns the
 * article lookup unchanged.
 */
fun ContentRetriever.resolveCategory(uri: MlnUri) = MlnUris.getCategory(this, uri).asSequence()
fun ContentRetriever.resolveSubcategory(uri: MlnUri) = MlnUris.getSubcategory(this, uri).asSequence()
fun ContentRetriever.resolveContent(uri: MlnUri) = MlnUris.getArticle(this, uri)


/**
 * toList gathers each provider's articles into one list, so each provider yields one
 * ResolvedContent, and only after its stream completes. Merged results arrive in completion order,
 * not provider order.
 */
fun <PROVIDER : FeedPathProvider> Sequence<PROVIDER>.resolveContent(content: ContentRetriever): Observable<ResolvedContent<PROVIDER>> {
    return map { provider ->
        content.getContent(provider).toList().map { ResolvedContent(provider, it) }
    }.toList().let { Observable.merge(it) }
}

fun <PROVIDER : FeedPathProvider> PROVIDER.resolveContent(content: ContentRetriever): Observable<ResolvedContent<PROVIDER>> {
    return content.getContent(this).toList().map { ResolvedContent(this, it) }
}

fun Iterable<Category>.toSubcategories() = asSequence().toSubcategories()

/**
 * With a displayDate, only articles whose endDisplay parses to a time before it are kept, and
 * articles with no endDisplay pass. Then, unless includePointers is true, pointer articles are
 * removed. With both defaults, only the pointer removal applies.
 */
fun Observable<Article>.articleFilter(displayDate: DateTime? = null, includePointers: Boolean = false): Observable<Article> {
    return let {
        if (displayDate != null) {
            it.filterDisplayEndingBefore(displayDate)
        } else it
    }.let {
        if (includePointers) it else it.filter { !it.isPointer }
    }
}
