/*
 * Loads a native custom template ad for an app-open slot and turns it into an AdResponse.AppOpen.
 * requestAd first builds the ad request through the request builder. It then flat-maps that
 * request into a template ad load keyed by adUnitId and templateId. Each loaded ad passes through
 * Response.create, which requires a call-to-action text and an image asset. The resulting Response
 * prefetches the image and forwards impression and click events to the wrapped native ad.
 */
package com.obdaro.android.mln.ads.mediation.dfp

import android.content.Context
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.networks.dfp.requests.DfpTemplateAdOnSubscribe
import com.obdaro.android.tools.picasso.CompletablePicassoFetch
import com.google.android.gms.ads.formats.NativeCustomTemplateAd
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import rx.Completable
import rx.Observable

class DfpAppOpenRequest(
    private val adUnitId: String,
    private val requestBuilder: DfpAdNetwork.RequestBuilder,
    private val templateId: String
) : AdRequest.AppOpen() {
    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.AppOpen> {
        // Only the ad load receives this delegated reference; request building uses the plain
        // context parameter.
        val contextRef : Context by CheckedWeakRef(context)

        return requestBuilder.createRequest(context, targeting)
            .flatMapObservable { request ->
                DfpTemplateAdOnSubscribe.create(contextRef, adUnitId, templateId, request)
            }
            .map {
                // If create throws IllegalArgumentException for a missing asset, RxJava's map
                // turns it into an onError on the returned Observable.
                Response.create(it)
            }
    }

    class Response(
        private val nativeAd: NativeCustomTemplateAd,
        override val callToAction: String,
        override val imageUrl: String) : AdResponse.AppOpen {
        /**
         * Completes once Picasso has fetched imageUrl.
         */
        override fun onPrefetchAdContent(): Completable {
            return CompletablePicassoFetch.fetch(imageUrl)
        }

        override fun recordImpression(context: Context) {
            nativeAd.recordImpression()
        }

        override fun handleClick(context: Context, clickedComponent: String?) {
            nativeAd.performClick(clickedComponent)
        }

        companion object {
            private const val CALL_TO_ACTION_ATTR = "CallToAction"
            private const val IMAGE_URL_ATTR = "PhoneImage"

            fun create(nativeAd: NativeCustomTemplateAd) : Response {
                // Asset names are checked first, so getText and getImage are only called for
                // assets the ad declares.
                val attributes = nativeAd.availableAssetNames.toSet()

                // A missing or blank value, such as "  ", becomes null and is rejected below.
                val callToAction = (if (attributes.contains(CALL_TO_ACTION_ATTR)) nativeAd.getText(CALL_TO_ACTION_ATTR) else null)
                        .takeIf { !it.isNullOrBlank() }
                // The image URI is stringified, and a blank result is treated like a missing
                // asset.
                val pickedUrl = if (attributes.contains(IMAGE_URL_ATTR))
                    nativeAd.getImage(IMAGE_URL_ATTR).uri.toString().takeIf { !it.isBlank() }
                else
                    null

                if (callToAction == null) {
                    throw IllegalArgumentException("AppOpen ad is missing call to action attr")
                }

                if (pickedUrl == null) {
                    throw IllegalArgumentException("AppOpen ad is missing image Url")
                }

                // getText returns a CharSequence, so it is converted to String here.
                return Response(nativeAd, callToAction.toString(), pickedUrl)
            }
        }
    }
}
