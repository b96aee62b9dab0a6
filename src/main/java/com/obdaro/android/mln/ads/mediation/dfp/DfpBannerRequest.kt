/*
 * Loads a standard-size banner ad view and exposes it as an AdResponse.Banner. requestAd builds a
 * request through createRequestWithA9 and loads the view with a weakly held context. It then wraps
 * each loaded PublisherAdView in a Response. The Response returns the view as adView and forwards
 * resume, pause and destroy calls to it.
 */
package com.obdaro.android.mln.ads.mediation.dfp

import android.content.Context
import android.view.View
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.networks.dfp.requests.DfpAdViewOnSubscribe
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import rx.Observable

class DfpBannerRequest(
    private val adUnitId : String,
    private val builder : DfpAdNetwork.RequestBuilder,
    private val rotationDelay: Int
) : AdRequest.Banner() {
    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Banner> {
        val contextRef : Context by CheckedWeakRef(context)
        // The same one-element size list goes to both the request builder and the view load, so
        // both use the same size.
        val sizes = listOf(AdSize.BANNER)

        return builder.createRequestWithA9(context, targeting, sizes)
            .flatMapObservable { request ->
                DfpAdViewOnSubscribe.create(contextRef, adUnitId, sizes, request)
            }
            .map {
                // adUnitId becomes the response's debugId, and rotationDelay becomes
                // bannerRotationDelay.
                Response(it, adUnitId, rotationDelay)
            }
    }

    class Response(
        private val publisherView: PublisherAdView,
        override val debugId: String,
        override val bannerRotationDelay: Int) : AdResponse.Banner {
        override val adView: View
            get() = publisherView

        override fun onResume() {
            publisherView.resume()
        }

        override fun onPause() {
            publisherView.pause()
        }

        /**
         * Destroys the underlying view, so the owner should not use adView afterwards.
         */
        override fun onDestroy() {
            publisherView.destroy()
        }
    }
}
