/*
 * Loads a PublisherAdView as an RxJava Observable. On subscribe, it builds the view, registers an
 * unsubscribe action, and starts loading. The listener emits the view once and completes, or
 * destroys it on failure. AdViewReference is shared by the unsubscribe action and the listener, so
 * the view ends up either emitted or destroyed, whichever happens first. create pins subscribing
 * and unsubscribing to the main thread.
 */
package com.obdaro.android.mln.ads.networks.dfp.requests

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest.ERROR_CODE_INTERNAL_ERROR
import com.google.android.gms.ads.AdRequest.ERROR_CODE_INVALID_REQUEST
import com.google.android.gms.ads.AdRequest.ERROR_CODE_NETWORK_ERROR
import com.google.android.gms.ads.AdRequest.ERROR_CODE_NO_FILL
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.add
import rx.observers.SafeSubscriber
import timber.log.Timber

class DfpAdViewOnSubscribe(context: Context, private val adUnitId: String, private val adSizes: Array<AdSize>,
                           private val adRequest: PublisherAdRequest) : Observable.OnSubscribe<PublisherAdView> {
    /**
     * Held through WeakRef; if it yields null, the stream completes without emitting.
     */
    private val contextRef: Context? by WeakRef(context)
    override fun call(subscriber: Subscriber<in PublisherAdView>) {
        // SafeSubscriber unsubscribes after a terminal event, which runs the action added below.
        val safeSubscriber = SafeSubscriber(subscriber)
        val ctx = contextRef
        if (ctx == null) {
            safeSubscriber.onCompleted()
            return
        }

        val adView = PublisherAdView(ctx)
        adView.setAdSizes(*adSizes)
        adView.adUnitId = adUnitId
        val reference = AdViewReference(adView)
        // If unsubscription comes before the load, this destroys the view. After a successful
        // emission, consume returns null, so the emitted view is not destroyed here.
        safeSubscriber.add { reference.consume()?.destroy() }
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                // consume returns null once unsubscription has already taken and destroyed the
                // view.
                val consumed = reference.consume()
                if (consumed != null) {
                    safeSubscriber.onNext(consumed)
                    safeSubscriber.onCompleted()
                } else {
                    Timber.e("onAdLoaded after adView was consumed (unsubscribed=%B)", safeSubscriber.isUnsubscribed)
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                // On failure, the view is destroyed unless unsubscription already did so.
                reference.consume()?.destroy()

                // No fill completes the stream empty; every other code becomes a RuntimeException
                // error.
                val errorMessage: String? = when (errorCode) {
                    ERROR_CODE_INTERNAL_ERROR -> "Internal Error"
                    ERROR_CODE_INVALID_REQUEST -> "Invalid Request"
                    ERROR_CODE_NETWORK_ERROR -> "Network Error"
                    ERROR_CODE_NO_FILL -> null
                    else -> "Unknown error code $errorCode"
                }
                if (errorMessage != null) {
                    subscriber.onError(RuntimeException(errorMessage))
                } else {
                    subscriber.onCompleted()
                }
            }
        }
        // The result arrives only through the adListener set above.
        adView.loadAd(adRequest)
    }

    /** Hands out the ad view at most once, so it is either emitted or destroyed. */
    private class AdViewReference(private var adView: PublisherAdView?) {
        /**
         * The first call returns the view and clears the field; every later call returns null.
         */
        fun consume(): PublisherAdView? {
            val adView = this.adView
            this.adView = null
            return adView
        }
    }

    companion object {
        fun create(context: Context,
                   adUnitId: String,
                   adSizes: List<AdSize>,
                   adRequest: PublisherAdRequest): Observable<PublisherAdView> {
            // The list is copied to an array for the vararg setAdSizes. Both schedulers keep view
            // creation and destruction on the Android main thread.
            return Observable.create<PublisherAdView>(DfpAdViewOnSubscribe(context, adUnitId, adSizes.toTypedArray(), adRequest))
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .unsubscribeOn(AndroidSchedulers.mainThread())
        }
    }
}
