/*
 * Fills the bracketed placeholders of a URL template with URL-encoded app, device, ad id and
 * targeting values. renderUrl applies each literal-match regex in turn to the string left by the
 * previous step. A placeholder missing from the template leaves the URL unchanged. The latitude
 * and longitude placeholders stay in the URL when targeting has no location.
 */
package com.obdaro.android.mln.ads.networks.vast

import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.tools.data.NetworkUtils
import java.net.URLEncoder

class AdTag(private val baseUrl: String) {

    private val appName = encode("Sample News App")
    private val packageId = encode("com.example.id3034")
    /**
     * This is read once when the AdTag is built, so every later renderUrl call reuses that value.
     */
    private val ipAddress = encode(NetworkUtils.getIPAddress(true))

    fun renderUrl(uuid: String, targeting: AdTargeting): String {
        var url = RE_APP_NAME.replace(baseUrl, appName)
        url = RE_DEVICE_UA.replace(url, USER_AGENT)
        url = RE_APP_BUNDLE.replace(url, packageId)
        url = RE_IP_ADDR.replace(url, ipAddress)
        url = RE_AD_IDFA.replace(url, encode(uuid))

        url = RE_CATEGORY.replace(url, encode(AdTargeting.sanitize(targeting.categoryName)))
        url = RE_SUBCATEGORY.replace(url, encode(AdTargeting.sanitize(targeting.subcategoryName)))

        targeting.location?.let {
            url = RE_LATITUDE.replace(url, encode(it.latitude.toString()))
            url = RE_LONGITUDE.replace(url, encode(it.longitude.toString()))
        }
        return url
    }

    companion object {
        private val USER_AGENT: String = encode("SampleClient/4")
        /**
         * \Q and \E quote the brackets so they match literally instead of forming a character
         * class.
         */
        private val RE_DEVICE_UA = Regex("\\Q[DEVICE_UA]\\E")
        private val RE_APP_NAME = Regex("\\Q[APP_NAME]\\E")
        private val RE_APP_BUNDLE = Regex("\\Q[APP_BUNDLE]\\E")
        private val RE_IP_ADDR = Regex("\\Q[IP_ADDR]\\E")
        private val RE_AD_IDFA = Regex("\\Q[AD_IDFA]\\E")
        private val RE_CATEGORY = Regex("\\Q[CATEGORY]\\E")
        private val RE_SUBCATEGORY = Regex("\\Q[SUBCATEGORY]\\E")
        private val RE_LATITUDE = Regex("\\Q[LATITUDE]\\E")
        private val RE_LONGITUDE = Regex("\\Q[LONGITUDE]\\E")

        /**
         * URLEncoder turns spaces into '+', so "a b" becomes "a+b".
         */
        private fun encode(text: String): String = URLEncoder.encode(text, "utf-8")
    }
}
