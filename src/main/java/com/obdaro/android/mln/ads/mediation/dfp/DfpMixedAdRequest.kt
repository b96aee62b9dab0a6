/*
 * Requests one Google Mobile Ads ad for a mixed stream slot and wraps it as either a native or a
 * display response, chosen by the DFP parameter. Native requests go through builder.createRequest
 * and DfpUnifiedNativeAdOnSubscribe, drop ads without a first image URI, and pair each remaining
 * ad with a freshly inflated DfpStreamAdViewHolder. Display requests map the configured sizes, go
 * through createRequestWithA9 and DfpAdViewOnSubscribe, and wrap the resulting PublisherAdView.
 * Callers then drive each Response through onResume, onPause and onDestroy.
 */
package com.obdaro.android.mln.ads.mediation.dfp

import android.content.Context
import android.support.annotation.ColorInt
import android.view.LayoutInflater
import android.view.View
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.networks.dfp.requests.DfpAdViewOnSubscribe
import com.obdaro.android.mln.ads.networks.dfp.requests.DfpUnifiedNativeAdOnSubscribe
import com.obdaro.android.mln.ads.networks.dfp.stream.DfpStreamAdViewHolder
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import rx.Observable
import timber.log.Timber

class DfpMixedAdRequest(
    private val adUnitId: String,
    private val builder: DfpAdNetwork.RequestBuilder,
    private val param: AdNetworkParameter.Dfp?
) : AdRequest.MixedMode() {

    /**
     * A null parameter falls back to a display request for a single rectangle, so an unconfigured
     * slot still gets an ad.
     */
    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Mixed> = when (param) {
        is AdNetworkParameter.Dfp.Native -> nativeRequest(context, targeting)
        is AdNetworkParameter.Dfp.Display -> displayRequest(context, targeting, param.adSizes)
        null -> displayRequest(
            context,
            targeting,
            listOf(AdNetworkParameter.Dfp.AdSize.RECTANGLE)
        )
    }

    private fun nativeRequest(
        context: Context,
        targeting: AdTargeting
    ): Observable<AdResponse.Mixed> {
        // The lambdas below read contextRef instead of context, so the stream reaches the context
        // through CheckedWeakRef rather than holding it directly.
        val contextRef: Context by CheckedWeakRef(context)
        return builder.createRequest(context, targeting)
            .flatMapObservable {
                DfpUnifiedNativeAdOnSubscribe.create(
                    contextRef,
                    adUnitId,
                    it
                )
            }
            .doOnNext {
                // Ads without a first image URI are logged here and then dropped by the following
                // filter, so they never reach Response.Native.
                if (it.images.firstOrNull()?.uri == null) {
                    Timber.w("DFP Stream ad response has no images associated with it %s", it)
                }
            }
            .filter { it.images.firstOrNull()?.uri != null }
            .map { nativeAd ->
                val view = LayoutInflater.from(contextRef).inflate(R.layout.stream_ad_view_dfp, null, false)
                // Each native ad gets its own view, inflated without a parent so the caller can
                // attach it wherever the slot lives.
                Response.Native(DfpStreamAdViewHolder(view, false), nativeAd)
            }
    }

    private fun displayRequest(
        context: Context,
        targeting: AdTargeting,
        adSizes: List<AdNetworkParameter.Dfp.AdSize>
    ): Observable<AdResponse.Mixed> {
        val contextRef: Context by CheckedWeakRef(context)
        // The mapping keeps order, so [BANNER, RECTANGLE] becomes [AdSize.BANNER,
        // AdSize.MEDIUM_RECTANGLE], and the when has to cover every configured size.
        val dfpAdSizes = adSizes.map {
            when (it) {
                AdNetworkParameter.Dfp.AdSize.BANNER -> AdSize.BANNER
                AdNetworkParameter.Dfp.AdSize.RECTANGLE -> AdSize.MEDIUM_RECTANGLE
            }
        }
        // The same dfpAdSizes list goes to both the request builder and the ad view so that the
        // two agree on the allowed sizes.
        return builder.createRequestWithA9(context, targeting, dfpAdSizes)
            .toObservable()
            .flatMap {
                DfpAdViewOnSubscribe.create(
                    contextRef,
                    adUnitId,
                    dfpAdSizes,
                    it
                )
            }
            .map(Response::Display)
    }

    sealed class Response : AdResponse.Mixed {
        class Display(
            override val adView: PublisherAdView
        ) : DfpMixedAdRequest.Response() {
            /**
             * A display ad has a fixed size and needs a disclaimer, and tinting does nothing to
             * it.
             */
            override val isResizeable = false
            override val requiresDisclaimer = true
            override fun setTint(tint: Int) = Unit

            /**
             * Lifecycle calls are passed straight to the PublisherAdView.
             */
            override fun onResume() = adView.resume()
            override fun onPause() = adView.pause()
            override fun onDestroy() = adView.destroy()
        }

        class Native(
            private val holder: DfpStreamAdViewHolder,
            private val nativeAd: UnifiedNativeAd
        ) : DfpMixedAdRequest.Response() {
            /**
             * The holder's root view is what callers add to the layout.
             */
            override val adView: View get() = holder.itemView
            override val requiresDisclaimer = false
            override val isResizeable = true
            override fun setTint(@ColorInt tint: Int) = holder.setTint(tint)

            private var isBound = false

            /**
             * The native response has no work to do on pause or destroy.
             */
            override fun onPause() {}

            override fun onResume() {
                if (isBound) return
                holder.setHeadline(nativeAd.headline)
                holder.setBody(nativeAd.body)

                // Video content takes the place of the image. In the image branch, images.first()
                // relies on the filter in nativeRequest, which only lets through ads that have a
                // first image with a URI.
                if (nativeAd.videoController.hasVideoContent()) {
                    val videoController = nativeAd.videoController
                    holder.setVideo(videoController)
                } else {
                    // Otherwise load image
                    val uri = nativeAd.images.first().uri
                    holder.setImage(uri.toString())
                }

                holder.setCallToAction(nativeAd.callToAction)
                holder.setAdvertiser(nativeAd.advertiser)
                holder.setNativeAd(nativeAd)
            }

            override fun onDestroy() = Unit
        }
    }
}
