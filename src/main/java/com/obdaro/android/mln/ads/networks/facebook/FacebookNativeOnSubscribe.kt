/*
 * Wraps a single Facebook native ad request as an Observable that emits the loaded ad once and
 * then completes, or completes empty on no fill, load error or an unavailable context. Subscribing
 * runs call, which builds the ad, attaches a listener and starts loading. The listener callbacks
 * later end the stream through the same wrapped subscriber.
 */
package com.obdaro.android.mln.ads.networks.facebook

import android.content.Context
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.NativeAd
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.observers.SafeSubscriber
import timber.log.Timber

class FacebookNativeOnSubscribe(context: Context, private val placementId: String) : Observable.OnSubscribe<NativeAd> {

    private val context by WeakRef<Context?>(context)

    override fun call(sub: Subscriber<in NativeAd>) {
        // Wrapping in SafeSubscriber means that only the first terminal event reaches the
        // downstream subscriber.
        val subscriber = SafeSubscriber(sub)
        val ad: NativeAd? = context?.let { NativeAd(it, placementId) }
        // With no context there is nothing to load, so the stream ends without an item rather than
        // with an error.
        if (ad == null) {
            subscriber.onCompleted()
            return
        }

        ad.setAdListener(object : AdListener {
            override fun onAdClicked(p0: Ad?) {
                Timber.d("Facebook ad was clicked %s", p0)
            }

            override fun onError(ad: Ad?, adError: AdError?) {
                if (adError!!.errorCode != AdError.NO_FILL_ERROR_CODE) {
                    Timber.d("Failed to load ad: (code %s) %s", adError.errorCode, adError.errorMessage)
                } else {
                    Timber.d("No facebook ad fill found")
                }
                // Both no-fill and other errors end the stream empty, so callers never receive
                // onError from a failed load.
                subscriber.onCompleted()
            }

            override fun onAdLoaded(p0: Ad?) {
                if (p0 != ad) throw IllegalStateException("Ad Loaded but it wasn't the one we requested")

                Timber.d("Facebook ad loaded %s", p0)
                subscriber.onNext(ad)
                subscriber.onCompleted()
            }

            override fun onLoggingImpression(p0: Ad?) {

            }
        })

        // The listener is attached before loading starts so that the load result reaches the
        // subscriber.
        ad.loadAd()
    }

    companion object {

        /**
         * Requests a new NativeAd and returns an observable that will emit that ad or nothing
         */
        @JvmStatic
        fun requestNativeAd(context: Context, placementId: String): Observable<NativeAd> =
            Observable.create(FacebookNativeOnSubscribe(context, placementId))
                .subscribeOn(AndroidSchedulers.mainThread())
                .onBackpressureDrop()
    }

}
