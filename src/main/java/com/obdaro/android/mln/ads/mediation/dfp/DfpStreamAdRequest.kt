/*
 * Requests a DFP unified native ad for a stream slot and wraps it as a stream response. The
 * builder creates the request, the native-ad loader runs it, ads whose first image has no URI are
 * logged and dropped, and the rest become Response objects. A Response derives a content hash for
 * stream identity and can prefetch its image ahead of display.
 */
package com.obdaro.android.mln.ads.mediation.dfp

import android.content.Context

import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.networks.dfp.requests.DfpUnifiedNativeAdOnSubscribe
import com.obdaro.android.mln.ads.networks.dfp.stream.DfpAdStreamData
import com.obdaro.android.tools.picasso.CompletablePicassoFetch
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.common.hash.HashFunction
import com.google.common.hash.Hashing
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import com.ixrotor.android.mln.streams.adapter.StreamData

import kotlin.text.Charsets

import rx.Completable
import rx.Observable

import timber.log.Timber

class DfpStreamAdRequest(private val adUnitId: String, private val requestBuilder: DfpAdNetwork.RequestBuilder) : AdRequest.Stream() {

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Stream> {
        // Context is held weakly inside the request chain.
        val contextRef: Context by CheckedWeakRef(context)
        return requestBuilder.createRequest(context, targeting)
                .flatMapObservable { request ->
                    DfpUnifiedNativeAdOnSubscribe.create(contextRef, adUnitId, request)
                }
                .doOnNext { ad: UnifiedNativeAd ->
                    if (ad.images.firstOrNull()?.uri == null) {
                        // The warning is logged before the filter below because that filter drops
                        // such ads without a trace.
                        Timber.w("DFP Stream ad response has no images associated with it %s", ad)
                    }
                }
                .filter { ad ->
                    ad.images.firstOrNull()?.uri != null
                }
                .map(::Response)
    }

    class Response(private val nativeAd: UnifiedNativeAd) : AdResponse.Stream, AdResponse.Prefetchable {
        private val imageUrl: String

        companion object {
            /**
             * Shared by every Response; asks Guava for a fast hash of at least 12 bits.
             */
            private val HASH_FUNCTION: HashFunction = Hashing.goodFastHash(12)
        }

        init {
            // Fails fast only when a Response is built outside requestAd from an ad with no usable
            // image.
            val imageUri = nativeAd.images.firstOrNull()?.uri ?: throw IllegalStateException("Stream Ad must have valid image asset")
            imageUrl = imageUri.toString()
        }

        /**
         * Identity comes from headline, body, image URL and layout width, so one ad gives
         * different ids for wide and narrow layouts. A null headline or body is skipped rather
         * than hashed, so headline "A" with no body hashes the same as body "A" with no headline.
         */
        override fun getStreamData(wideLayout: Boolean): StreamData {
            val hashCode = HASH_FUNCTION.newHasher()
                    .apply {
                        nativeAd.headline?.let {
                            putString(it, Charsets.UTF_8)
                        }
                        nativeAd.body?.let {
                            putString(it, Charsets.UTF_8)
                        }
                        putString(imageUrl, Charsets.UTF_8)
                        putBoolean(wideLayout)
                    }
                    .hash()
            return DfpAdStreamData(nativeAd, hashCode.toString(), wideLayout, imageUrl)
        }

        override fun onPrefetchAdContent(): Completable {
            // Fetches the same URL that DfpAdStreamData receives, so the image can be loaded
            // before the ad is shown.
            return CompletablePicassoFetch.fetch(imageUrl)
        }
    }

}
