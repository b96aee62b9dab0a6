/*
 * Turns banner, rectangle or video-player sizes into A9 header-bid requests and converts the bid
 * into Google ad-request targeting. createDfpRequest and createVastRequest each map their input to
 * DTBAdSize entries through the slot map, then go through createLoader, where Loader wraps the
 * callback-based loadAd in an Rx Single with a 3-second timeout. Missing slots, no fill, SDK
 * errors and timeouts all end as an empty builder or empty map. Factory registers the SDK with the
 * config's platform UUID and test flags before building a network from the config's slots.
 */
package com.obdaro.android.mln.ads.headerbid.a9

import android.content.Context
import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.DTBAdUtil
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.android.mln.ads.headerbid.HeaderNetwork
import com.obdaro.android.mln.ads.mediation.AdManager
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber
import java.util.concurrent.TimeUnit

class A9HeaderNetwork(private val slots: Map<HeaderNetworkConfig.A9.AdSize, String>) : HeaderNetwork {

    fun createDfpRequest(context: Context, adSizeList: Iterable<AdSize>): Single<PublisherAdRequest.Builder> {
        val dtbAdSizes = adSizeList.mapNotNull { adSize ->
            val a9SDK: HeaderNetworkConfig.A9.AdSize? = when {
                // Only BANNER and MEDIUM_RECTANGLE are matched; e.g. [BANNER, LEADERBOARD] keeps
                // just the banner, and only if slots holds a BANNER UUID.
                adSize == AdSize.BANNER -> {
                    HeaderNetworkConfig.A9.AdSize.BANNER
                }
                adSize == AdSize.MEDIUM_RECTANGLE -> {
                    HeaderNetworkConfig.A9.AdSize.RECTANGLE
                }
                else -> null
            }
            a9SDK?.let { slots[it]?.let { DTBAdSize(adSize.width, adSize.height, it) } }
        }

        // If no size survived, createLoader errors at once and onErrorReturn yields a plain
        // builder with no bid targeting.
        return createLoader(context, dtbAdSizes.toTypedArray())
                .map { DTBAdUtil.createPublisherAdRequestBuilder(it) }
                .onErrorReturn { PublisherAdRequest.Builder() }
    }

    fun createVastRequest(context: Context, playerWidth: Int, playerHeight: Int): Single<Map<String, String>> {
        // The inner return exits the function with the loader chain; with no VIDEO_PLAY slot the
        // elvis branch returns an empty map without any network request.
        return slots[HeaderNetworkConfig.A9.AdSize.VIDEO_PLAY]?.let { slotUUID ->
            return createLoader(
                    context,
                    arrayOf(DTBAdSize.DTBVideo(playerWidth, playerHeight, slotUUID))
            ).map { DTBAdUtil.getVideoAdsRequestCustomParams(it) }
                    .onErrorReturn { emptyMap<String, String>() }
        } ?: Single.just(emptyMap())
    }

    private fun createLoader(context: Context, dtbAdSizeList: Array<DTBAdSize>): Single<DTBAdResponse> =
            when {
                // An empty size array fails fast instead of sending a request with no slots.
                dtbAdSizeList.isEmpty() -> {
                    Single.error(RuntimeException("No SlotUUIDs found for request"))
                }
                else -> {
                    val dtbAdRequest = DTBAdRequest(context)
                    dtbAdRequest.setSizes(*dtbAdSizeList)
                    // Single.create runs Loader on every subscription, so each subscribe calls
                    // loadAd again on the same request; past 3000 ms a TimeoutException is
                    // emitted, which both public methods turn into their empty fallback.
                    Single.create(Loader(dtbAdRequest)).timeout(3000, TimeUnit.MILLISECONDS)
                }
            }

    class Factory(context: Context, private val testMode: Boolean) : AdManager.HeaderNetworkFactory {
        /**
         * The delegate can yield null, which createHeaderNetwork turns into an exception.
         */
        private val contextRef: Context? by WeakRef(context.applicationContext)

        override fun createHeaderNetwork(headerConfig: HeaderNetworkConfig): HeaderNetwork {
            // Any config other than A9 is rejected with IllegalStateException.
            val a9HeaderNetConfig = headerConfig as? HeaderNetworkConfig.A9
                    ?: throw IllegalStateException("Unable to create a9 header network from config $headerConfig")

            val context = contextRef
                    ?: throw IllegalStateException("Unable to initialize a9 network after context has been GCed")

            Timber.i("Initializing A9 (debug=$testMode) with platformUUID ${a9HeaderNetConfig.platformUuid} ${a9HeaderNetConfig.slots.keys}")
            // initialize A9 Ad Registration
            AdRegistration.getInstance(a9HeaderNetConfig.platformUuid, context)
            AdRegistration.enableLogging(testMode)
            AdRegistration.enableTesting(testMode)
            return A9HeaderNetwork(a9HeaderNetConfig.slots)
        }
    }

    private class Loader(val request: DTBAdRequest) : Single.OnSubscribe<DTBAdResponse> {
        override fun call(subscriber: SingleSubscriber<in DTBAdResponse>) {
            request.loadAd(object : DTBAdCallback {
                override fun onSuccess(adResponse: DTBAdResponse) {
                    Timber.v("A9 Header bid returned FILLED")
                    subscriber.onSuccess(adResponse)
                }

                override fun onFailure(error: AdError) {
                    // NO_FILL is logged at verbose level and other codes as warnings, but both
                    // reach the subscriber as the same RuntimeException.
                    when (error.code) {
                        AdError.ErrorCode.NO_FILL -> Timber.v("A9 Header bid returned NO_FILL")
                        else -> Timber.w("A9 Header bid error [%s] %s", error.code, error.message)
                    }
                    val exception = RuntimeException(error.message)
                    subscriber.onError(exception)
                }
            })
        }
    }
}
