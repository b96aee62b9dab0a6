/*
 * Exposes RecyclerView child-attach callbacks as an Observable of the attached view holders. Each
 * subscription registers its own listener and removes it on unsubscribe. Detach events are
 * ignored.
 */
package com.obdaro.android.mln.ads.views.stream

import android.support.v7.widget.RecyclerView
import android.view.View
import rx.Observable
import rx.Subscriber
import rx.lang.kotlin.add

class OnViewHolderAttached private constructor(val subscriber: Subscriber<in View>) : RecyclerView.OnChildAttachStateChangeListener {

    companion object {
        @JvmStatic
        fun observe(recyclerView: RecyclerView): Observable<RecyclerView.ViewHolder> = Observable
                .create<View> { subscriber ->
                    val attached = OnViewHolderAttached(subscriber)
                    // Unsubscribing runs this removal, so the listener never outlives its
                    // subscriber.
                    subscriber.add { recyclerView.removeOnChildAttachStateChangeListener(attached) }
                    recyclerView.addOnChildAttachStateChangeListener(attached)
                }
                .map {
                    recyclerView.getChildViewHolder(it)
                }
                .onBackpressureLatest()

    }

    override fun onChildViewAttachedToWindow(view: View) {
        // This check keeps the listener from emitting between unsubscription and the listener's
        // removal.
        if (!subscriber.isUnsubscribed) subscriber.onNext(view);
    }

    override
    fun onChildViewDetachedFromWindow(view: View) {
    }
}
