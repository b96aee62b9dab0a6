/*
 * Requests a banner from MlnAdService, then builds an MlnBannerView on the main thread. A Response
 * is emitted once the view has accepted the ad. The Response owns that view: it relays resume and
 * pause, and onDestroy destroys the view, after which adView refuses access. The rotation delay
 * given at construction travels unchanged into each Response.
 */
package com.obdaro.android.mln.ads.mediation.mln

import android.content.Context
import android.view.View
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.networks.mln.MlnAd
import com.obdaro.android.mln.ads.networks.mln.MlnAdService
import com.obdaro.android.mln.ads.networks.mln.MlnBannerView
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import rx.Observable
import rx.Single
import rx.android.schedulers.AndroidSchedulers

class MlnBannerRequest(
    private val service: MlnAdService,
    private val rotationDelay: Int
) : AdRequest.Banner() {

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Banner> {
        // The context is held weakly while the request is in flight
        val contextRef: Context by CheckedWeakRef(context)

        // observeOn comes before flatMap so that the view is constructed and setAd is called on
        // the main thread, as Android views require.
        return service.requestBanner(targeting)
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { banner ->
                return@flatMap Response.create(contextRef, banner, rotationDelay)
                    .toObservable()
            }
    }

    class Response(
        private val bannerView: MlnBannerView,
        override val debugId: String,
        override val bannerRotationDelay: Int
    ) : AdResponse.Banner {
        /**
         * This is set only by onDestroy and never reset, so a destroyed response cannot hand out
         * its view again.
         */
        private var isDestroyed: Boolean = false

        override val adView: View
            get() {
                if (isDestroyed) {
                    throw IllegalStateException("Unable to get adview after its been destroyed")
                }
                return bannerView
            }

        override fun onResume() {
            bannerView.onResume()
        }

        override fun onPause() {
            bannerView.onPause()
        }

        override fun onDestroy() {
            isDestroyed = true
            bannerView.destroy()
        }

        companion object {
            fun create(context: Context, bannerAd: MlnAd.Banner, rotationDelay: Int)
                    : Single<Response> {
                // The response is built before setAd so that the Single emits the same instance
                // whose view holds the ad. If setAd fails, the Single errors and the view is never
                // handed out.
                val response = Response(MlnBannerView(context), bannerAd.debugId, rotationDelay)
                return response.bannerView.setAd(bannerAd)
                    .andThen(Single.just(response))
            }
        }
    }
}
