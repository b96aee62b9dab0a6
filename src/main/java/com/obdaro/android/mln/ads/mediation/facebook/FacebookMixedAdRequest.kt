/*
 * Loads a Facebook native ad and pairs it with a newly inflated stream ad view for mixed-mode
 * slots. The response binds the ad into its view holder only when resumed, exposes the holder's
 * root view and forwards tint changes. Pause and destroy do nothing.
 */
package com.obdaro.android.mln.ads.mediation.facebook

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import com.obdaro.android.mln.R
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.networks.facebook.FacebookNativeOnSubscribe
import com.obdaro.android.mln.ads.networks.facebook.FacebookStreamAdViewHolder
import com.facebook.ads.NativeAd
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef

import rx.Observable

class FacebookMixedAdRequest(private val placementId: String) : AdRequest.MixedMode() {
    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Mixed> {
        // Only the inflation below reads this reference; the ad request itself takes the context
        // directly.
        val contextRef: Context by CheckedWeakRef(context)
        return FacebookNativeOnSubscribe.requestNativeAd(context, placementId)
                .map { ad ->
                    val adView =
                            LayoutInflater.from(contextRef)
                                    .inflate(R.layout.stream_ad_view_facebook, null, false)
                    val holder = FacebookStreamAdViewHolder(adView, false)
                    Response(holder, ad)
                }
    }

    class Response(private val holder: FacebookStreamAdViewHolder, val ad: NativeAd) : AdResponse.Mixed {

        override val adView: View get() = holder.itemView

        override val isResizeable = true

        override fun onResume() {
            // The ad is bound only here, so the view carries no ad content until the response is
            // resumed.
            holder.setNativeAd(ad)
        }

        override fun setTint(tint: Int) {
            holder.setTint(tint)
        }

        override fun onPause() {}

        override fun onDestroy() {}

        override val requiresDisclaimer = false
    }
}
