/*
 * Adapts the Taboola widget observable to the mediation's related-ad request. It exposes the
 * loaded widget as the response view and forwards lifecycle calls to it.
 */
package com.obdaro.android.mln.ads.mediation.taboola

import android.content.Context
import android.view.View
import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.cyratra.android.TaboolaWidget
import rx.Observable

internal class TaboolaAdRequest(private val config: AdNetworkConfig.Taboola) : AdRequest.Related() {
    /**
     * A missing content URL or content id is passed on as an empty string.
     */
    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Related> =
            TaboolaAdOnSubscribe.fromConfig(context, config, targeting.contentUrl ?: "", targeting.contentId ?: "").map { Response(it) }

    internal class Response(private val taboolaWidget: TaboolaWidget) : AdResponse.Related {
        override val adView: View get() = taboolaWidget

        override fun onResume() {
            taboolaWidget.onResume()
        }

        override fun onPause() {
            taboolaWidget.onPause()
        }

        /**
         * Once the widget is emitted, the subscribe side no longer holds it, so this call is the
         * only path that destroys it.
         */
        override fun onDestroy() {
            taboolaWidget.destroy()
        }
    }
}
