/*
 * Requests Mln ads for a given targeting and turns each response into at most one typed ad. Each
 * public method picks an MlnAdType, and requestAd wraps it in an MlnAdRequest. makeRequest then
 * fetches and parses the response, mapping it to an empty, failed or single-ad Observable.
 * castToAdType checks that the parsed ad is the subtype the caller asked for. Each filled ad gets
 * its own MlnAdTracker, which shares this service's network and uses URLs built from the request
 * and the ad id.
 */
package com.obdaro.android.mln.ads.networks.mln

import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil

import rx.Observable
import rx.lang.kotlin.toSingletonObservable

import timber.log.Timber

/**
 * Service for requesting Mln Ads.
 * Ads are created eagerly based on the response type and returned as a singleton of the created ad.
 */
class MlnAdService internal constructor(
        private val network: OkNetwork,
        private val requestUrl: String,
        private val impressionUrl: String,
        private val clickUrl: String
) {

    fun requestBox(targeting: AdTargeting): Observable<MlnAd.Box> =
            requestAd(MlnAdType.MOBILE_FRONT_BOX, targeting).castToAdType()

    fun requestFeed(targeting: AdTargeting): Observable<MlnAd.Feed> =
            requestAd(MlnAdType.FEED, targeting).castToAdType()

    fun requestOpen(targeting: AdTargeting): Observable<MlnAd.Open> =
            requestAd(MlnAdType.MOBILE_OPEN, targeting).castToAdType()

    /**
     * Either id matching the front page is enough: targeting whose subcategoryId equals
     * FRONTPAGE's gets MOBILE_FRONT_BANNER even when its categoryId differs, and all other
     * targeting gets RETINA_BANNER.
     */
    fun requestBanner(targeting: AdTargeting): Observable<MlnAd.Banner> =
            requestAd(
                    if (targeting.categoryId == AdTargeting.FRONTPAGE.categoryId
                            || targeting.subcategoryId == AdTargeting.FRONTPAGE.subcategoryId)
                        MlnAdType.MOBILE_FRONT_BANNER
                    else MlnAdType.RETINA_BANNER,
                    targeting
            ).castToAdType()

    /**
     * Reified so the subtype can be checked at runtime; a mismatch reaches subscribers as an
     * IllegalStateException error rather than a ClassCastException.
     */
    private inline fun <reified AD : MlnAd> Observable<MlnAd>.castToAdType(): Observable<AD> = map {
        it as? AD
                ?: throw IllegalStateException("Invalid Ad Type parsed, expected ${AD::class.java.simpleName} and got ${it.javaClass.simpleName}")
    }

    private fun requestAd(adType: MlnAdType, targeting: AdTargeting): Observable<MlnAd> {
        return makeRequest(MlnAdRequest.create(targeting, adType))
    }

    private fun makeRequest(request: MlnAdRequest): Observable<MlnAd> {
        val adRequestUrl = request.requestUrl(requestUrl)
        Timber.v("Requesting MLN ad (type ${request.adType})")
        // Failures from the fetch, the parse or MlnAdResponse.from become an Error response, so
        // they are logged like any other response before the switch raises them again as errors.
        return network.getUrl(adRequestUrl)
                .compose(OkUtil.responseAsType(MlnAdResponseData::class.java))
                .map { MlnAdResponse.from(it) }
                .onErrorReturn { MlnAdResponse.Error("Network Failure when requesting ad", it) }
                .doOnNext { it.log() }
                .switchMap {
                    when (it) {
                        // No inventory completes without emitting, so callers get neither an ad
                        // nor an error.
                        MlnAdResponse.NoInventory -> Observable.empty<MlnAd>()
                        is MlnAdResponse.Error -> Observable.error<MlnAd>(RuntimeException("Failed MlnRequest - ${it.message}", it.throwable))
                        is MlnAdResponse.Filled -> it
                                .createAd(createTracker(it.adId, request))
                                ?.toSingletonObservable()
                                ?: Observable.error(IllegalStateException("Failed to parse Ad from filled response"))
                    }
                }
    }

    private fun createTracker(id: String, request: MlnAdRequest): MlnAdTracker {
        return MlnAdTracker(
                network,
                request.impressionUrl(impressionUrl, id),
                request.clickUrl(clickUrl, id)
        )
    }

}
