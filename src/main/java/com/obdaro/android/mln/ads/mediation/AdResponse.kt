package com.obdaro.android.mln.ads.mediation

import android.content.Context
import android.net.Uri
import android.support.annotation.ColorInt
import android.view.View
import com.ixrotor.android.mln.streams.adapter.StreamData
import rx.Completable

object AdResponse {
    interface Prefetchable {
        fun onPrefetchAdContent(): Completable
    }

    interface AppOpen : Prefetchable {
        val imageUrl: String
        val callToAction: String
        fun recordImpression(context: Context)
        fun handleClick(context: Context, clickedComponent: String?)
    }

    interface Stream {
        fun getStreamData(wideLayout: Boolean): StreamData
    }

    interface WebAd {
        val adView: View

        //view maintenance
        fun onPause()
        fun onResume()
        fun onDestroy()
    }

    interface Banner : WebAd {
        val bannerRotationDelay: Int
        val debugId: String
    }

    interface Mixed : WebAd {
        val requiresDisclaimer: Boolean
        val isResizeable: Boolean
        fun setTint(@ColorInt tint: Int)
    }

    interface Related : WebAd

    interface Video {
        val vastTagUri: Uri
    }
}
