/*
 * Builds ad-server URLs by filling placeholder tokens in a template URL with this request's
 * values. The companion factory makes a request from targeting and an ad type. Each URL method
 * parses the template, fills the shared tokens, then fills any per-call tokens such as the ad id.
 */
package com.obdaro.android.mln.ads.networks.mln

import android.location.Location

import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.mlndata.network.ModifiableURL

/**
 * Latitude and longitude are null when the targeting has no location.
 */
data class MlnAdRequest(
    val appId: String,
    val adType: String,
    val latitude: String?,
    val longitude: String?,
    val categoryId: String,
    val subcategoryId: String
) {
    fun requestUrl(baseUrl: String) = createUrl(baseUrl)
    fun impressionUrl(baseUrl: String, adId: String) = createUrl(baseUrl) {
        it.replaceFirstMatchingValue("_AD_ID_", adId)
    }

    /**
     * Click URLs also fix the click type token to "0".
     */
    fun clickUrl(baseUrl: String, adId: String) = createUrl(baseUrl) {
        it.replaceFirstMatchingValue("_AD_ID_", adId)
        it.replaceFirstMatchingValue("_CLICK_TYPE_ID_", "0")
    }

    private fun createUrl(
        baseUrl: String,
        config: ((ModifiableURL) -> Unit)? = null
    ): String {
        // A template that cannot be parsed fails the whole call with IllegalStateException instead
        // of returning a URL.
        val builtUrl = ModifiableURL.parse(baseUrl)
            ?: throw IllegalStateException("Unable to parse url $baseUrl")
        builtUrl.apply {
            replaceFirstMatchingValue("_APP_ID_", appId)
            replaceFirstMatchingValue("_DEVICE_TYPE_ID_", "1")
            replaceFirstMatchingValue("_AD_TYPE_ID_", adType)
            // Missing coordinates are sent as "-999" rather than left as placeholders.
            replaceFirstMatchingValue("_LATITUDE_", latitude ?: "-999")
            replaceFirstMatchingValue("_LONGITUDE_", longitude ?: "-999")
            replaceFirstMatchingValue("_CATEGORY_ID_", categoryId)
            replaceFirstMatchingValue("_SUBCATEGORY_ID_", subcategoryId)
            replaceFirstMatchingValue("_WS_VERSION_", "4")
        }
        // Per-call tokens are filled after the shared ones, on the same parsed URL.
        config?.invoke(builtUrl)
        return builtUrl.toString()
    }

    companion object {
        /**
         * The app id comes from MobileLocalNews, not from the targeting.
         */
        fun create(
            targeting: AdTargeting,
            adType: MlnAdType
        ) = MlnAdRequest(
            appId = MobileLocalNews.getAppId(),
            adType = adType.id,
            latitude = targeting.location?.latitude?.toString(),
            longitude = targeting.location?.longitude?.toString(),
            categoryId = targeting.categoryId,
            subcategoryId = targeting.subcategoryId
        )
    }
}
