/*
 * Fetches a stream ad from MlnAdService in one of two layouts, BOX or FEED, chosen at
 * construction. The result is wrapped in the matching sealed Response subtype. Each subtype turns
 * its ad into MlnStreamData for display. Only Box also implements Prefetchable, so its image can
 * be fetched ahead of display.
 */
package com.obdaro.android.mln.ads.mediation.mln

import android.content.Context
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.networks.mln.MlnAd
import com.obdaro.android.mln.ads.networks.mln.MlnAdService
import com.obdaro.android.mln.ads.networks.mln.stream.MlnStreamData
import com.obdaro.android.tools.picasso.CompletablePicassoFetch
import com.ixrotor.android.mln.streams.adapter.StreamData
import rx.Completable
import rx.Observable

class MlnStreamRequest(
    private val service: MlnAdService,
    private val type: MlnStreamRequest.StreamType
) : AdRequest.Stream() {

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Stream> {
        // The when is exhaustive over StreamType, so adding a constant forces a new branch here.
        return when (type) {
            MlnStreamRequest.StreamType.BOX -> {
                service.requestBox(targeting)
                    .map { box -> MlnStreamRequest.Response.Box(box) }
            }

            MlnStreamRequest.StreamType.FEED -> {
                service.requestFeed(targeting)
                    .map { feed -> MlnStreamRequest.Response.Feed(feed) }
            }
        }
    }

    sealed class Response : AdResponse.Stream {
        class Box(private val boxAd: MlnAd.Box) : MlnStreamRequest.Response(), AdResponse.Prefetchable {

            /**
             * wideLayout is not used here, and the image URL is passed alongside the ad itself.
             */
            override fun getStreamData(wideLayout: Boolean): StreamData = MlnStreamData.Box(boxAd, boxAd.imageUrl)

            override fun onPrefetchAdContent(): Completable = CompletablePicassoFetch.fetch(boxAd.imageUrl)
        }

        class Feed(private val feedAd: MlnAd.Feed) : MlnStreamRequest.Response() {

            /**
             * Feed copies the image URL, title and content out of the ad, and it also ignores
             * wideLayout.
             */
            override fun getStreamData(wideLayout: Boolean): StreamData =
                MlnStreamData.Feed(feedAd, feedAd.imageUrl, feedAd.title, feedAd.content)
        }

    }

    enum class StreamType {
        BOX,
        FEED
    }
}
