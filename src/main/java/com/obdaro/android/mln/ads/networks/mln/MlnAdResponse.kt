/*
 * Turns parsed ad-server response data into a sealed result: Error, NoInventory or Filled. Callers
 * pass MlnAdResponseData to MlnAdResponse.from, which checks the result code before looking at the
 * first ad entry. Only a Filled result keeps the raw ad data. Its createAd then builds the MlnAd
 * subtype for the ad type, returning null when a field that type requires is absent. log reports
 * each outcome through Timber, at verbose level for fills and no-fills and at warning level for
 * errors.
 */
package com.obdaro.android.mln.ads.networks.mln

import java.util.Locale

import timber.log.Timber

sealed class MlnAdResponse {
    companion object {
        fun from(data: MlnAdResponseData): MlnAdResponse {
            // The rc string is upper-cased and matched against ResponseCode names, so
            // "no_inventory" maps to NO_INVENTORY, while a missing or unknown code such as
            // "partial" becomes null.
            val responseCode = data.rc?.let {
                try {
                    ResponseCode.valueOf(it.toUpperCase(Locale.US))
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
            // Only the first entry is used; a null or empty ads list gives null here.
            val adData = data.ads?.takeIf { it.isNotEmpty() }?.get(0)
            val adType = adData?.type?.let {
                try {
                    MlnAdType.valueOf(it.toUpperCase(Locale.US))
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
            val adId = adData?.id

            // Branch order matters: the code is checked before any ad data, so an ERROR or
            // NO_INVENTORY response is never Filled even if it carries ads. Only a FILLED code
            // reaches the ad-data checks.
            return when {
                responseCode == null -> Error("No result code was specified")
                responseCode == ResponseCode.ERROR -> Error("MLN Ad result code was error")
                responseCode == ResponseCode.NO_INVENTORY -> NoInventory
                adData == null -> Error("Mln result indicated fill but there was no ad data")
                adType == null -> Error("Unable to determine ad type from response")
                adId == null -> Error("Unable to find ad id in response data")
                else -> MlnAdResponse.Filled(adId, adType, adData)
            }
        }
    }

    /**
     * from never sets throwable, so it stays null for every Error built there.
     */
    data class Error(val message: String, val throwable: Throwable? = null) : MlnAdResponse()
    object NoInventory : MlnAdResponse()
    data class Filled(
        val adId: String,
        val adType: MlnAdType,
        private val adData: MlnAdResponseData.AdData
    ) : MlnAdResponse() {
        companion object {
            private const val HTML_HEAD_REPLACE_TOKEN = "<!--MLN_AD-HEAD-->"
            private const val HTML_BODY_REPLACE_TOKEN = "<!--MLN_AD-BODY-->"
        }

        /**
         * The when has no else branch, so the compiler requires every MlnAdType constant to be
         * handled. Adding a type will not compile until it gets a branch here.
         */
        fun createAd(tracker: MlnAdTracker): MlnAd? {
            return when (adType) {
                MlnAdType.FEED -> {
                    val adText = adData.text
                    val title = adText?.title
                    val text = adText?.content
                    val imageText = adText?.image
                    val clickThroughUrl = adData.clickActionUrl
                    // Any missing field drops the whole ad rather than building a partial one.
                    if (title == null || text == null || imageText == null || clickThroughUrl == null) {
                        null
                    } else {
                        MlnAd.Feed(
                            id = adId,
                            tracker = tracker,
                            clickUrl = clickThroughUrl,
                            title = title,
                            content = text,
                            imageUrl = imageText
                        )
                    }
                }
                MlnAdType.MOBILE_FRONT_BOX -> {
                    val adImageUrl = adData.imageUrl
                    val adClickThroughUrl = adData.clickActionUrl
                    if (adImageUrl == null || adClickThroughUrl == null) {
                        null
                    } else {
                        MlnAd.Box(
                            id = adId,
                            imageUrl = adImageUrl,
                            clickUrl = adClickThroughUrl,
                            tracker = tracker
                        )
                    }
                }
                MlnAdType.MOBILE_FRONT_BANNER -> {
                    // Both banner types share createBanner and differ only in isFront.
                    createBanner(adId, tracker, adData, isFront = true)
                }
                MlnAdType.RETINA_BANNER -> {
                    createBanner(adId, tracker, adData, isFront = false)
                }
                MlnAdType.MOBILE_OPEN -> {
                    val clickThroughUrl = adData.clickActionUrl
                    val clickActionDescription = adData.clickActionDescription
                    val imageUrl = adData.imageUrl
                    if (clickThroughUrl == null || clickActionDescription == null || imageUrl == null) {
                        null
                    } else {
                        MlnAd.Open(
                            id = adId,
                            clickUrl = clickThroughUrl,
                            callToAction = clickActionDescription,
                            imageUrl = imageUrl,
                            tracker = tracker
                        )
                    }
                }
            }
        }

        private fun createBanner(
            adId: String,
            tracker: MlnAdTracker,
            adData: MlnAdResponseData.AdData,
            isFront: Boolean
        ): MlnAd.Banner? {
            // Without a template no banner is built. With a template, a missing head or body
            // replaces its token with the token itself, so that placeholder stays in the HTML.
            return adData.mlnAdTemplate?.let { bannerTemplate ->
                // Fill the head and body placeholders of the banner template where content is given
                val bannerTemplateToDisplay =
                    bannerTemplate.replace(
                        HTML_HEAD_REPLACE_TOKEN,
                        adData.mlnAdHead ?: HTML_HEAD_REPLACE_TOKEN
                    )
                        .replace(
                            HTML_BODY_REPLACE_TOKEN,
                            adData.mlnAdBody ?: HTML_BODY_REPLACE_TOKEN
                        )

                // Unlike the other types, a banner is built even when clickActionUrl is null.
                MlnAd.Banner(
                    id = adId,
                    tracker = tracker,
                    clickUrl = adData.clickActionUrl,
                    htmlContent = bannerTemplateToDisplay,
                    isFront = isFront
                )
            }
        }
    }

    /**
     * FILLED is never compared directly in from; it reaches Filled through the else branch once
     * the ad checks pass.
     */
    private enum class ResponseCode {
        NO_INVENTORY,
        ERROR,
        FILLED
    }

    fun log() {
        when (this) {
            is Filled -> {
                Timber.v(
                    "Filled Mln ad (type=%s, id=%s)",
                    this.adType,
                    this.adId
                )
            }
            NoInventory -> Timber.v("Mln Ad responded with NO_FILL")
            is Error -> {
                if (this.throwable != null) {
                    // The throwable is passed first so Timber logs its stack trace along with the
                    // formatted message.
                    Timber.w(this.throwable, "Error while attempting to request MLN Ad : %s",
                        this.message)
                } else {
                    Timber.w(this.message)
                }
            }
        }
    }
}
