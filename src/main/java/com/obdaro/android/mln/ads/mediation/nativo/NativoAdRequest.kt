/*
 * Turns a stream ad request into a Nativo ad. It maps the targeting's subcategory id to a
 * configured section URL and wraps the loaded ad in a Response that renders it as stream data.
 */
package com.obdaro.android.mln.ads.mediation.nativo

import android.content.Context
import com.obdaro.android.mln.ads.mediation.AdRequest
import com.obdaro.android.mln.ads.mediation.AdResponse
import com.obdaro.android.mln.ads.mediation.AdTargeting
import com.obdaro.android.mln.ads.networks.nativo.NativoOnSubscribe
import com.obdaro.android.mln.ads.networks.nativo.NativoStreamData
import com.obdaro.android.mln.session.MLNSession
import com.ixrotor.android.mln.streams.adapter.StreamData
import net.sydalor.sdk.NativoAdData
import rx.Observable

internal class NativoAdRequest(private val sectionUrlMap: Map<String, String>) : AdRequest.Stream() {

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Stream> {
        val session = MLNSession.getExistingInstance(context)

        // Dev logs follow the session's debug mode, and this is applied again on every request.
        NativoAdNetwork.isLoggingEnabled = session.inDebugMode()
        val url: String? = sectionUrlMap[targeting.subcategoryId]
        // An unmapped subcategory id fails the observable with IllegalStateException rather than
        // completing it empty.
        return url?.let {
            NativoOnSubscribe.requestAd(context, it)
                    .map { Response(it) }
        } ?: Observable.error(IllegalStateException("Unable to request Nativo ad, No section url defined for subcategory id ${targeting.subcategoryId}"))
    }

    internal class Response(val nativoAd: NativoAdData) : AdResponse.Stream {
        /**
         * A new NativoStreamData is built on every call, and the wideLayout flag chooses its
         * layout.
         */
        override fun getStreamData(wideLayout: Boolean): StreamData = NativoStreamData(nativoAd, wideLayout)
    }
}
