/*
 * Wraps one native ad load into an rx Observable that emits at most one ad. When subscribed, call
 * reads the context through contextRef and builds an AdLoader for that context that starts video
 * muted and asks for landscape and multiple images. An EmittingListener then relays success or
 * failure to the subscriber. If contextRef yields no context, the stream completes without
 * emitting. create runs both subscription and unsubscription on the Android main thread.
 */
package com.obdaro.android.mln.ads.networks.dfp.requests

import android.content.Context
import com.obdaro.android.mln.ads.networks.dfp.DFPAdRequestException
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.observers.SafeSubscriber

class DfpUnifiedNativeAdOnSubscribe(context: Context, private val adUnitId: String, private val adRequest: PublisherAdRequest) : Observable.OnSubscribe<UnifiedNativeAd> {
    private val contextRef by WeakRef(context)

    override fun call(t: Subscriber<in UnifiedNativeAd>?) {
        // SafeSubscriber lets only the first terminal event through and drops signals after it, so
        // a late listener callback cannot reach a finished subscriber.
        val subscriber = SafeSubscriber(t)

        contextRef?.let {
            val listener = EmittingListener(subscriber)
            val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
            val adLoader = AdLoader.Builder(it, adUnitId)
                    .forUnifiedNativeAd(listener)
                    .withAdListener(listener)
                    .withNativeAdOptions(NativeAdOptions.Builder()
                            .setVideoOptions(videoOptions)
                            .setImageOrientation(NativeAdOptions.ORIENTATION_LANDSCAPE)
                            .setRequestMultipleImages(true).build())
                    .build()
            // loadAd returns at once and the outcome arrives later through the listener, so call
            // itself sends no signal on this path.
            adLoader.loadAd(adRequest)
        } ?: subscriber.onCompleted()
    }

    /**
     * One object acts both as the AdListener, which reports failures, and as the loaded-ad
     * listener, so both outcomes reach the same subscriber.
     */
    private class EmittingListener(val subscriber: Subscriber<UnifiedNativeAd>) : AdListener(), UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
        override fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd) {
            subscriber.onNext(ad)
            subscriber.onCompleted()
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            super.onAdFailedToLoad(errorCode)
            // When fromCode maps the code to null, the stream completes empty instead of failing,
            // so callers see no ad rather than an error.
            DFPAdRequestException.fromCode(errorCode)?.let { subscriber.onError(it) } ?: subscriber.onCompleted()
        }
    }

    companion object {
        fun create(context: Context, adUnitId: String, adRequest: PublisherAdRequest) : Observable<UnifiedNativeAd> = Observable.create(DfpUnifiedNativeAdOnSubscribe(context, adUnitId, adRequest))
                .subscribeOn(AndroidSchedulers.mainThread()).unsubscribeOn(AndroidSchedulers.mainThread())
    }
}
