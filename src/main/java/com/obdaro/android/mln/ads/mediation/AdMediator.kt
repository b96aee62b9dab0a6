package com.obdaro.android.mln.ads.mediation

import android.content.Context
import rx.Observable
import timber.log.Timber

class AdMediator<AD : Any?>(
    val waterfall: List<AdRequest<AD>>,
        val targeting: AdTargeting,
    private val crashOnFailure: Boolean = false
) {
    private val shutoffOnErrorWaterfall : List<AdRequest<AD>> by lazy { waterfall.map { AdRequest.SafeAdRequest(it, DEFAULT_ADAPTER_TIMEOUT_MILLIS) } }

    fun request(context: Context): Observable<AD> {
        val currentWaterfall = if (crashOnFailure) waterfall else shutoffOnErrorWaterfall
        Timber.d("Requesting ad against waterfall %s (crashOnFailure=%B) %s", waterfall, crashOnFailure, targeting)

        var stream: Observable<AD> = Observable.empty()
        currentWaterfall.forEach { adRequest ->
            stream = stream.switchIfEmpty(Observable.defer(
                {
                    Timber.v("Requesting ad from %s", adRequest)
                    adRequest.requestAd(context, targeting)
                }
            ))
        }
        return stream
            .doOnNext { Timber.v("Filled ad request with ad %s", it) }
            .doOnCompleted { Timber.v("AdMediation chain completed") }
    }

     companion object {
         const val NO_SELECTION_WAIT_SECONDS = 25
         const val DEFAULT_ADAPTER_TIMEOUT_MILLIS = 10_000L
    }
}
