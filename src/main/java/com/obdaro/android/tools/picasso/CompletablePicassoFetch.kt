/*
 * Wraps a Picasso prefetch of one image URL in a Completable that subscribes on the io scheduler.
 * Each subscription starts a fetch into Picasso's cache. The subscriber is completed whether the
 * fetch succeeds or fails, so a failed image never reaches onError.
 */
package com.obdaro.android.tools.picasso

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import rx.Completable
import rx.CompletableSubscriber
import rx.schedulers.Schedulers

class CompletablePicassoFetch private constructor(
        val imageUrl: String
) : Completable.OnSubscribe {
    companion object {
        @JvmStatic fun fetch(imageUrl: String): Completable {
            return Completable.create(CompletablePicassoFetch(imageUrl))
                    .subscribeOn(Schedulers.io())
        }
    }

    override fun call(t: CompletableSubscriber) {
        Picasso
                .get()
                .load(imageUrl)
                .fetch(object : Callback {
                    override fun onSuccess() {
                        t.onCompleted()
                    }

                    override fun onError(e: Exception?) {
                        t.onCompleted()
                    }
                })
    }
}
