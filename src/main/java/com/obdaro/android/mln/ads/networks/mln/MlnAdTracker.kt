/*
 * Sends fire-and-forget impression and click tracking requests for one ad and logs whether each
 * succeeded or failed. Each request's subscription is added to one shared CompositeSubscription.
 */
package com.obdaro.android.mln.ads.networks.mln

import com.obdaro.mlndata.network.OkNetwork

import rx.lang.kotlin.addTo
import rx.subscriptions.CompositeSubscription

import timber.log.Timber

/**
 * Tracker responsible for handling Mln impression and click tracking.
 */
class MlnAdTracker internal constructor(
        private val network: OkNetwork,
        private val impressionUrl: String,
        private val clickUrl: String
) {

    /**
     * Set as soon as the impression request is subscribed, not when it succeeds, so a failed
     * impression is never retried.
     */
    private var impressionSent: Boolean = false
    private val subscription = CompositeSubscription()

    fun sendImpression() {
        if (!impressionSent) {
            Timber.d("Sending Mln Ad Impression")
            network.getUrl(impressionUrl)
                    .toCompletable()
                    .subscribe(
                            { Timber.v("Impression Metric succesfully sent") },
                            { Timber.w(it, "Impression Metric failed") }
                    )
                    .addTo(subscription)
            impressionSent = true
        }
    }

    /**
     * Unlike impressions, clicks are not deduplicated: every call sends another request.
     */
    fun sendClick() {
        Timber.d("Sending click metric")
        network.getUrl(clickUrl)
                .toCompletable()
                .subscribe(
                        { Timber.v("Click Metric successfully sent") },
                        { Timber.w(it, "Click metric failed") }
                )
                .addTo(subscription)
    }

}
