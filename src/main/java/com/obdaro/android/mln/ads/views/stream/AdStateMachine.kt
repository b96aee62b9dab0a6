/*
 * Each context passed to requestAd starts a mediator request, which emits Requesting and then
 * either Filled for each response or Idle if there is none. flatMap merges these requests, so the
 * states of overlapping requests can interleave. The bus is a PublishSubject, so contexts sent
 * before a subscriber subscribes are lost to it. end completes the bus.
 */
package com.obdaro.android.mln.ads.views.stream

import android.content.Context
import com.obdaro.android.mln.ads.mediation.AdMediator
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.tools.data.Preconditions
import com.google.common.base.MoreObjects
import rx.Observable
import rx.lang.kotlin.PublishSubject

class AdStateMachine(private val adMediator: AdMediator<AdResponse.Stream>) {

    sealed class AdState {
        override fun toString() = MoreObjects.toStringHelper(this).toString()

        object Idle : AdState()
        object Requesting : AdState()
        class Filled(val ad: AdResponse.Stream) : AdState()
    }

    private val bus = PublishSubject<Context>()

    fun observe(): Observable<AdStateMachine.AdState> = bus
            .flatMap {
                adMediator.request(it)
                        .map<AdState> {
                            AdState.Filled(it)
                        }
                        .defaultIfEmpty(AdState.Idle)
                        .startWith(AdState.Requesting)
            }
            .startWith(AdState.Idle)

    fun requestAd(context: Context) {
        Preconditions.checkOnMainThread()
        bus.onNext(context)
    }

    fun end() {
        Preconditions.checkOnMainThread()
        // After this call, later onNext calls on the bus are not delivered.
        bus.onCompleted()
    }
}
