/*
 * Loads one native custom template ad through AdLoader and exposes it as an RxJava Observable. On
 * subscribe, a single EmittingAdListener serves as both the template-loaded callback and the
 * general ad listener. It forwards either the ad or the failure to a SafeSubscriber wrapping the
 * caller. A no-fill result completes the stream empty. create runs subscribing and unsubscribing
 * on the main thread.
 */
package com.obdaro.android.mln.ads.networks.dfp.requests

import android.content.Context
import com.obdaro.android.mln.ads.networks.dfp.DFPAdRequestException
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.NativeCustomTemplateAd
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.observers.SafeSubscriber

/**
 * Custom Observable that will load a [NativeCustomTemplateAd] ad.
 */
class DfpTemplateAdOnSubscribe(
        context: Context,
        private val adUnitId: String,
        private val templateId: String,
        private val adRequest: PublisherAdRequest) : Observable.OnSubscribe<NativeCustomTemplateAd> {

    /**
     * Held through WeakRef; if it yields null, the subscriber completes without an ad.
     */
    private val contextRef: Context? by WeakRef(context)

    override fun call(t: Subscriber<in NativeCustomTemplateAd>?) {
        val subscriber = SafeSubscriber(t)

        val ctx = contextRef
        if (ctx == null) {
            subscriber.onCompleted()
            return
        }

        // One listener receives both the loaded template ad and the load-failure callback, so
        // exactly one of those paths ends the stream.
        val listener = EmittingAdListener(subscriber)
        // The null argument registers no custom click listener for the template.
        AdLoader.Builder(ctx, adUnitId)
                .forCustomTemplateAd(templateId, listener, null)
                .withAdListener(listener)
                .withNativeAdOptions(NativeAdOptions.Builder()
                        .setImageOrientation(NativeAdOptions.ORIENTATION_PORTRAIT)
                        .setRequestMultipleImages(true)
                        .build())
                .build()
                .loadAd(adRequest)
    }

    private class EmittingAdListener(private val subscriber: Subscriber<NativeCustomTemplateAd>)
        : AdListener(), NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener {
        /**
         * Emits the single loaded ad, then completes.
         */
        override fun onCustomTemplateAdLoaded(ad: NativeCustomTemplateAd) {
            subscriber.onNext(ad)
            subscriber.onCompleted()
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            super.onAdFailedToLoad(errorCode)
            // fromCode returns null for no fill, so the stream completes empty. Any other code
            // becomes a DFPAdRequestException error.
            val ex = DFPAdRequestException.fromCode(errorCode)
            if (ex != null) {
                subscriber.onError(ex)
            } else {
                subscriber.onCompleted()
            }
        }
    }

    companion object {
        /**
         * @param adRequest an ad request to use for loading the ad.
         * @return an observable that loads the ad on the main thread
         */
        fun create(context: Context, adUnitId: String, templateId: String, adRequest: PublisherAdRequest): Observable<NativeCustomTemplateAd> {
            // Subscribing on the main thread means AdLoader is built and started there.
            return Observable.create<NativeCustomTemplateAd>(DfpTemplateAdOnSubscribe(context, adUnitId, templateId, adRequest))
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .unsubscribeOn(AndroidSchedulers.mainThread())
        }
    }
}
