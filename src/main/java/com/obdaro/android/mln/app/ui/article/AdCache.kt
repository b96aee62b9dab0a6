/*
 * Caches article ad loads per targeting in an LRU map. A cache miss starts the fold, footer and
 * related mediator requests at once and merges their results into one ArticleAds value, emitted
 * when all three complete. Each Entry connects its request when it is built and replays the final
 * value to loadAd callers. Removal calls clear, which stops the request and destroys unclaimed
 * ads.
 */
package com.obdaro.android.mln.app.ui.article

import android.content.Context
import android.util.LruCache

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.ixrotor.android.mln.kotlin.extensions.WeakRef

import rx.Observable
import rx.Single

internal class AdCache(
    context: Context,
    private val adManager: AdManager,
    maxItems: Int
) : LruCache<AdTargeting, AdCache.Entry>(maxItems) {

    private val contextRef by WeakRef(context)

    /**
     * Yields null once the weakly held context is gone, so LruCache.get returns null instead of
     * storing an entry.
     */
    override fun create(key: AdTargeting): Entry? = contextRef?.let {
        val fold = adManager.createFoldMediator(ContextId.ARTICLE, key)
            .request(it).map(ArticlePlacements::Fold)
        val footer = adManager.createFooterMediator(ContextId.ARTICLE, key)
            .request(it).map(ArticlePlacements::Footer)
        val related = adManager.createRelatedMediator(ContextId.ARTICLE, key)
            .request(it).map(ArticlePlacements::Related)
        // The scan emits the empty ArticleAds seed first, so last() always has a value. A
        // placement that never emits keeps a null field. An error from any mediator ends the
        // merged request.
        val adRequest = Observable.merge(fold, footer, related)
            .scan(ArticleAds()) { ads, update ->
                when (update) {
                    is ArticlePlacements.Fold -> ads.copy(fold = update.ad)
                    is ArticlePlacements.Footer -> ads.copy(footer = update.ad)
                    is ArticlePlacements.Related -> ads.copy(related = update.ad)
                }
            }.last()
        Entry(adRequest)
    }

    /**
     * Called on eviction, remove and replacement by put alike, so every entry leaving the cache is
     * cleared.
     */
    override fun entryRemoved(evicted: Boolean, key: AdTargeting, oldValue: Entry, newValue: Entry?) {
        oldValue.clear()
    }

    data class ArticleAds(
        val fold: AdResponse.Mixed? = null,
        val footer: AdResponse.Mixed? = null,
        val related: AdResponse.Related? = null
    )

    private sealed class ArticlePlacements {
        class Fold(val ad: AdResponse.Mixed) : ArticlePlacements()
        class Footer(val ad: AdResponse.Mixed) : ArticlePlacements()
        class Related(val ad: AdResponse.Related) : ArticlePlacements()
    }

    class Entry(adRequest: Observable<ArticleAds>) {

        private var adResponse: ArticleAds? = null

        // Starts the request right away and replays the last result to later subscribers
        private val hotCachedRequest = adRequest
            .doOnNext { adResponse = it }
            .replay(1)
        private val connectSubscription = hotCachedRequest.connect()

        private var isClaimed = false

        fun loadAd(): Single<ArticleAds> {
            if (connectSubscription.isUnsubscribed) {
                throw IllegalStateException("Unable to load ad from cleared entry")
            }
            isClaimed = true
            // Replay means a caller arriving after completion still gets the combined ads.
            return hotCachedRequest.asObservable().toSingle()
        }

        internal fun clear() {
            connectSubscription.unsubscribe()
            // Ads nobody claimed are destroyed here, claimed ones belong to their user
            if (!isClaimed) {
                adResponse?.fold?.onDestroy()
                adResponse?.footer?.onDestroy()
                adResponse?.related?.onDestroy()
            }
            adResponse = null
        }
    }
}
