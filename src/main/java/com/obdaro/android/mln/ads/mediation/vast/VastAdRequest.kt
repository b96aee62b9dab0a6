/*
 * Resolves one VAST tag URI per ad request by rendering the ad tag with the user id and targeting.
 * When A9 header results are available, it merges them into the URL's cust_params query parameter.
 * Single.zip waits for both the user id and the header results before it builds the Response. The
 * result is exposed as an Observable that emits that single response.
 */
package com.obdaro.android.mln.ads.mediation.vast

import android.content.Context
import android.net.Uri
import com.obdaro.android.mln.ads.headerbid.a9.A9HeaderNetwork
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.networks.vast.AdTag
import com.obdaro.android.mln.application.user.UserID
import okhttp3.HttpUrl
import rx.Observable
import rx.Single
import rx.functions.Func2
import timber.log.Timber

class VastAdRequest(private val adTag: AdTag, private val a9: A9HeaderNetwork?) : AdRequest.Video() {
    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Video> {
        // A missing size throws synchronously from requestAd, before any Single is subscribed.
        val size  = targeting.size ?: error("Must specify ad size targeting for video ads")

        // Without a9, an already-resolved empty map is used, so zip still fires and the URL is
        // left unchanged.
        val headerRequestSetup = a9?.createVastRequest(context, size.width, size.height) ?: Single.just(emptyMap())

        // zip emits only after both Singles succeed; an error from either one fails the whole
        // response.
        val response = Single.zip(
                UserID.resolveId(context, true),
                headerRequestSetup,
                object : Func2<String, Map<String, String>, Response> {
                    override fun call(userId: String, header: Map<String, String>): Response {
                        var resolvedUrl = adTag.renderUrl(userId, targeting)
                        if (header.isNotEmpty()) {
                            // If merging the header results throws, the warning is logged and the
                            // plainly rendered URL is still used.
                            try {
                                resolvedUrl = attachCustomParams(resolvedUrl, header)
                            } catch (ignored: Throwable) {
                                Timber.w(ignored, "Failed to attach a9 header results to url %s", resolvedUrl)
                            }
                        }
                        Timber.v("Created VAST Ad response with url $resolvedUrl")
                        return Response(resolvedUrl)
                    }
                })
        // The cast widens Response to AdResponse.Video for the Observable's declared type.
        return response.toObservable().cast(AdResponse.Video::class.java)
    }

    class Response(tagUrl: String) : AdResponse.Video {
        override val vastTagUri: Uri = Uri.parse(tagUrl)
    }

    companion object {
        /**
         * Each header entry becomes key=value, and the entries are joined with '&' and appended to
         * any existing cust_params. For example, the URL ...?cust_params=a%3D1 with header {k1=v1,
         * k2=v2} gives the decoded value a=1&k1=v1&k2=v2, which is re-encoded into the URL.
         */
        private fun attachCustomParams(url: String, header: Map<String, String>): String {
            val originalUrl = HttpUrl.parse(url)
            // A URL that HttpUrl cannot parse is returned untouched.
            if (originalUrl == null) {
                Timber.v("Unable to parse ad tag url %s", url)
                return url
            }

            val newParamString = header.entries.map {
                "${it.key}=${it.value}"
            }.joinToString("&")

            val existingCustParamsString = originalUrl.queryParameter("cust_params")
            // newParamString is never null, only blank when the header map is empty. That gives
            // three cases: new params with or without existing ones, existing params alone, or
            // nothing at all.
            val combinedCustomParamsString = if (!newParamString.isNullOrBlank()) {
                if (existingCustParamsString.isNullOrBlank()) newParamString
                else existingCustParamsString + "&" + newParamString
            } else if (!existingCustParamsString.isNullOrBlank()) {
                existingCustParamsString
            } else {
                null
            }

            if (combinedCustomParamsString != null) {
                // setQueryParameter replaces all existing cust_params values with the single
                // combined value.
                return originalUrl.newBuilder()
                        .setQueryParameter("cust_params", combinedCustomParamsString)
                        .build()
                        .toString()
            }
            return url
        }
    }

}
