/*
 * Builds Google Publisher (DFP) ad requests for app open, stream, banner and mixed placements.
 * Factory turns a DFP config into a network, reading app settings once into an Advice value and
 * choosing an A9 header network by id. The resulting RequestBuilder is handed to every request
 * object the network creates. Each create method checks the context id and returns a request
 * object or null. RequestBuilder produces the PublisherAdRequest as an rx Single, optionally
 * combined with the device ad id and an A9 builder.
 */
package com.obdaro.android.mln.ads.mediation.dfp

import android.content.Context

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.mln.ads.headerbid.HeaderNetwork
import com.obdaro.android.mln.ads.headerbid.a9.A9HeaderNetwork
import com.obdaro.android.mln.ads.mediation.AdManager
import com.obdaro.android.mln.ads.mediation.AdNetwork
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.mediation.SegmentationManager
import com.obdaro.android.mln.application.user.UserID
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.util.RxDataUtils
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest

import rx.Single

import timber.log.Timber

/**
 * Placement support differs per kind: any context this network cannot serve yields null after a
 * debug log, never an exception.
 */
class DfpAdNetwork(
    private val adUnitId: String,
    private val templateId: String?,
    private val rotationDelay: Int,
    private val requestBuilder: RequestBuilder
) :
    AdNetwork.Banner,
    AdNetwork.AppOpen,
    AdNetwork.Stream,
    AdNetwork.MixedMode {

    /**
     * Both conditions must hold: a config without an app open template id gets no app open
     * request, even for the APP_OPEN context.
     */
    override fun createAppOpenRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.AppOpen? {
        if (templateId != null && contextId == ContextId.APP_OPEN) {
            return DfpAppOpenRequest(adUnitId, requestBuilder, templateId)
        }

        Timber.d("Unable to create app open request for %s", contextId)
        return null
    }

    /**
     * Stream ads are limited to the CATEGORY and FRONT_PAGE contexts; every other context returns
     * null.
     */
    override fun createStreamRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Stream? {
        return when (contextId) {
            ContextId.CATEGORY, ContextId.FRONT_PAGE -> {
                DfpStreamAdRequest(adUnitId, requestBuilder)
            }
            else -> {
                Timber.d("Unable to create stream ad request for %s", contextId)
                null
            }
        }
    }

    /**
     * The inverse of the stream rule: every context except APP_OPEN and MEDIA gets a banner, which
     * carries the configured rotation delay.
     */
    override fun createBannerRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Banner? {
        return when (contextId) {
            ContextId.APP_OPEN,
            ContextId.MEDIA -> {
                Timber.d("Unable to create banner request for %s", contextId)
                null
            }
            else -> {
                DfpBannerRequest(adUnitId, requestBuilder, rotationDelay)
            }
        }
    }

    override fun createMixedRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.MixedMode? {
        if (contextId != ContextId.ARTICLE) {
            Timber.d("Unable to create footer request for %s", contextId)
            return null
        }

        // The safe cast turns a missing parameter, or one of another network's type, into a null
        // dfpParam rather than a cast failure.
        val dfpParam = (param as? AdNetworkParameter.Dfp)
        return DfpMixedAdRequest(adUnitId, requestBuilder, dfpParam)
    }

    class Factory(private val settings: SettingRetriever) : AdManager.NetworkFactory {

        override fun createNetwork(networkConfig: AdNetworkConfig, headerNetworks: Map<String, HeaderNetwork>): AdNetwork {
            // Only a DFP config is accepted; any other config type throws, so callers must route
            // configs to the matching factory.
            if (networkConfig !is AdNetworkConfig.DFP) {
                throw IllegalStateException("Unable to create DFP network from config $networkConfig")
            }

            // The setting string is mapped to a boolean, and the or default gives false when no
            // value is present.
            val useNcSegmentation = settings.getSettingForKey("SETTING_NC_AB_SEG", RxDataUtils.STRING_AS_BOOLEAN).or(false)
            val segmentsManger = SegmentationManager(useNcSegmentation)

            // The settings are read once per network creation; each missing one becomes
            // Advice.UNKNOWN_VALUE, so all four targeting keys are always sent.
            val advice = Advice(
                settings.getSettingForKey("DMA").or(Advice.UNKNOWN_VALUE),
                settings.getSettingForKey("DEFAULT_ZIPCODE").or(Advice.UNKNOWN_VALUE),
                settings.getSettingForKey("name").or(Advice.UNKNOWN_VALUE),
                settings.getSettingForKey("id").or(Advice.UNKNOWN_VALUE),
                segmentsManger.segments)

            // A null headerNetworkId, an id with no entry in the map, or an entry that is not an
            // A9 network all leave a9 null.
            val a9 = networkConfig.headerNetworkId?.let { headerNetworks[it] } as? A9HeaderNetwork
            Timber.v("Creating DFP network for adunitId ${networkConfig.id} with a9 network $a9")
            return DfpAdNetwork(
                networkConfig.adUnitId,
                networkConfig.appOpenTemplateId,
                networkConfig.bannerRotationDelay,
                RequestBuilder(networkConfig.attachAdId, networkConfig.attachLocation, advice, a9)
            )
        }
    }

    class RequestBuilder(
        private val attachAdId: Boolean,
        private val attachLocation: Boolean,
        private val advice: DfpAdNetwork.Advice,
        private val a9: A9HeaderNetwork?
    ) {

        /**
         * With attachAdId set, the request is built only after the ad id Single emits. Otherwise
         * defer delays building until subscription, so each subscriber gets a fresh request.
         */
        fun createRequest(context: Context, targeting: AdTargeting): Single<PublisherAdRequest> {
            return if (attachAdId) {
                UserID.resolveId(context, true).map { adId ->
                    buildRequest(PublisherAdRequest.Builder(), advice, targeting, adId)
                }
            } else {
                Single.defer {
                    Single.just(buildRequest(PublisherAdRequest.Builder(), advice, targeting))
                }
            }
        }

        fun createRequestWithA9(context: Context, targeting: AdTargeting, adSizeList: List<AdSize>): Single<PublisherAdRequest> {
            // without an a9 request, start from a plain request builder
            val a9Target = a9?.createDfpRequest(context, adSizeList)
                ?: Single.defer { Single.just(PublisherAdRequest.Builder()) }

            return if (attachAdId) {
                // zip waits for both the ad id and the A9 builder. An error from either one fails
                // the whole request.
                Single.zip(
                    UserID.resolveId(context, true),
                    a9Target,
                    { adId, builder ->
                        buildRequest(builder, advice, targeting, adId)
                    }
                )
            } else {
                a9Target.map { builder ->
                    buildRequest(builder, advice, targeting)
                }
            }
        }

        /**
         * The steps run in a fixed order: ad id, location, app advice, category names, segments,
         * content URL, then the targeting's own advice entries last.
         */
        private fun buildRequest(builder: PublisherAdRequest.Builder, advice: Advice, targeting: AdTargeting, adId: String? = null): PublisherAdRequest {
            // adId is null on the paths that do not attach the ad id, so the maid key is then left
            // out.
            adId?.let { builder.addCustomTargeting(GOOGLE_USER_AD_KEY, it) }
            // Latitude and longitude are added as custom keys only when attachLocation is set and
            // a location exists.
            if (attachLocation) {
                targeting.location?.let {
                    builder.addCustomTargeting(LATITUDE_KEY, it.latitude.toString())
                    builder.addCustomTargeting(LONGITUDE_KEY, it.longitude.toString())
                }
            }
            builder.addCustomTargeting(DMA_KEY, advice.appDMA)
            builder.addCustomTargeting(POSTAL_CODE_KEY, advice.postalCode)
            builder.addCustomTargeting(APP_NAME_KEY, advice.appName)
            builder.addCustomTargeting(APP_ID_KEY, advice.appId)
            builder.addCustomTargeting(CATEGORY_NAME, AdTargeting.sanitize(targeting.categoryName))
            builder.addCustomTargeting(SUBCATEGORY_NAME, AdTargeting.sanitize(targeting.subcategoryName))
            // setLocation is called with targeting.location whether or not attachLocation is set.
            builder.setLocation(targeting.location)
            advice.segments.forEach {
                builder.addCustomTargeting(it.key, it.value)
            }
            val contentUrl = targeting.contentUrl
            // A null or blank content URL is skipped rather than set.
            if (!contentUrl.isNullOrBlank()) {
                builder.setContentUrl(contentUrl)
            }

            targeting.advice.forEach { (key, value) ->
                builder.addCustomTargeting(key, value)
            }

            return builder.build()
        }

        companion object {
            private const val DMA_KEY = "appDMA"
            private const val GOOGLE_USER_AD_KEY = "maid"
            private const val LATITUDE_KEY = "lat"
            private const val LONGITUDE_KEY = "long"
            private const val CATEGORY_NAME = "category"
            private const val SUBCATEGORY_NAME = "subcategory"
            private const val APP_NAME_KEY = "appName"
            private const val APP_ID_KEY = "appId"
            private const val POSTAL_CODE_KEY = "postalCode"
        }
    }

    data class Advice(
        val appDMA: String,
        val postalCode: String,
        val appName: String,
        val appId: String,
        val segments: List<SegmentationManager.Segment>) {
        companion object {
            /**
             * Used as the fallback for each Advice setting that has no configured value.
             */
            const val UNKNOWN_VALUE = "Unknown"
        }
    }
}
