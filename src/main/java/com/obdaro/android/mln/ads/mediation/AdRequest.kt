package com.obdaro.android.mln.ads.mediation

import android.content.Context
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.lang.kotlin.onError
import timber.log.Timber

sealed class AdRequest<out AD> {
    abstract fun requestAd(context: Context, targeting: AdTargeting) : Observable<@UnsafeVariance AD>


    class SafeAdRequest<out AD>(val request: AdRequest<AD>, val timeout: Long) : AdRequest<AD>() {
        //set once a request fails; from then on this request is skipped
        @Volatile
        var failed = false

        override fun requestAd(context: Context, targeting: AdTargeting): Observable<@UnsafeVariance AD> {
            val contextRef by CheckedWeakRef(context)
            return Observable.defer {
                if(failed){
                    Timber.d("Skipping request %s because it has failed before", request.javaClass.simpleName)
                    Observable.empty()
                }
                else {
                    request.requestAd(contextRef, targeting)
                        .timeout(timeout, TimeUnit.MILLISECONDS)
                        .onError { failure ->
                            Timber.w(failure, "Failure while attempting to request ad from %s", request.javaClass.simpleName)
                            failed = true
                        }
                        .onErrorResumeNext(Observable.empty())
                }
            }
        }


        override fun toString(): String = "<SafeAdRequest of $request>"

    }

    abstract class AppOpen: AdRequest<AdResponse.AppOpen>()
    abstract class Stream: AdRequest<AdResponse.Stream>()
    abstract class Banner: AdRequest<AdResponse.Banner>()
    abstract class MixedMode: AdRequest<AdResponse.Mixed>()
    abstract class Related: AdRequest<AdResponse.Related>()
    abstract class Video: AdRequest<AdResponse.Video>()
}
