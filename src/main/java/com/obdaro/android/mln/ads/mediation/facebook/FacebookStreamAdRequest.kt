/*
 * Requests a Facebook native ad for a stream slot and wraps each loaded ad in a response that
 * turns it into stream data.
 */
package com.obdaro.android.mln.ads.mediation.facebook

import android.content.Context

import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.networks.facebook.FacebookNativeOnSubscribe
import com.obdaro.android.mln.ads.networks.facebook.FacebookStreamData
import com.facebook.ads.NativeAd
import com.ixrotor.android.mln.streams.adapter.StreamData

import rx.Observable

class FacebookStreamAdRequest(private val placement: String) : AdRequest.Stream() {
    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Stream> {
        return FacebookNativeOnSubscribe.requestNativeAd(context, placement)
                .map(::Response)
    }

    class Response(val ad: NativeAd) : AdResponse.Stream {
        override fun getStreamData(wideLayout: Boolean): StreamData {
            // Builds a new FacebookStreamData on each call, passing through the requested layout
            // width.
            return FacebookStreamData(ad, wideLayout)
        }
    }
}
