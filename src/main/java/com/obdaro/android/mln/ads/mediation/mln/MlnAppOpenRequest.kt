/*
 * Fetches one app-open ad from MlnAdService and wraps it in a Response. That response is emitted
 * only after its image has been fetched through CompletablePicassoFetch. The Response forwards
 * impression and click events to the wrapped MlnAd.Open, and it exposes that ad's call to action
 * and image URL.
 */
package com.obdaro.android.mln.ads.mediation.mln

import android.content.Context
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.networks.mln.MlnAd
import com.obdaro.android.mln.ads.networks.mln.MlnAdService
import com.obdaro.android.tools.picasso.CompletablePicassoFetch
import rx.Completable
import rx.Observable

class MlnAppOpenRequest(
    private val adService: MlnAdService
) : AdRequest.AppOpen() {

    /**
     * If the image fetch fails, the Completable's error ends the stream, so no response is emitted
     * for that ad.
     */
    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.AppOpen> {
        // The image is fetched before the response is emitted
        return adService.requestOpen(targeting)
            .map { open -> Response(open) }
            .flatMap { it.onPrefetchAdContent().andThen(Observable.just(it)) }
    }

    class Response(private val openAd: MlnAd.Open) : AdResponse.AppOpen {

        override fun recordImpression(context: Context) {
            openAd.onImpression()
        }

        /**
         * clickedComponent is ignored, so a click anywhere on the ad is reported the same way.
         */
        override fun handleClick(context: Context, clickedComponent: String?) {
            openAd.onClick(context)
        }

        override val callToAction: String
            get() = openAd.callToAction

        override val imageUrl: String
            get() = openAd.imageUrl

        override fun onPrefetchAdContent(): Completable {
            return CompletablePicassoFetch.fetch(imageUrl)
        }
    }
}
