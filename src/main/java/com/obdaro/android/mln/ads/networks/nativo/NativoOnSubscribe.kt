package com.obdaro.android.mln.ads.networks.nativo

import android.content.Context
import net.sydalor.sdk.NativoAdData
import net.sydalor.sdk.NativoSDK
import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers

/**
 * Asks the Nativo SDK for the ads of a section page and emits the first one with content; no ad
 * completes empty, a failed request ends in an error.
 */
class NativoOnSubscribe private constructor(private val sectionUrl: String) : Observable.OnSubscribe<NativoAdData> {

    override fun call(subscriber: Subscriber<in NativoAdData>) {
        NativoSDK.requestAds(sectionUrl, object : NativoSDK.AdListener {
            override fun onAdsLoaded(ads: List<NativoAdData>) {
                // A subscriber that left before the answer gets nothing, not even completion.
                if (subscriber.isUnsubscribed) return
                // Ads without content are skipped. If none has content, the stream completes with
                // no item.
                ads.firstOrNull { it.isAdContentAvailable }?.let { subscriber.onNext(it) }
                subscriber.onCompleted()
            }

            override fun onAdsFailed(reason: String) {
                if (!subscriber.isUnsubscribed) subscriber.onError(IllegalStateException("Nativo request failed: $reason"))
            }
        })
    }

    companion object {
        @JvmStatic
        fun requestAd(context: Context, sectionUrl: String): Observable<NativoAdData> =
                Observable.create(NativoOnSubscribe(sectionUrl)).subscribeOn(AndroidSchedulers.mainThread())
    }
}
