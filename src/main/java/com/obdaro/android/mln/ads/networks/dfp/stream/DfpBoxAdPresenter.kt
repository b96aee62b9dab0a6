/*
 * Binds one native ad to a stream cell view. attachView holds the view weakly and pushes the
 * headline and body. It shows video when the ad's controller has video content and the image url
 * otherwise, then sets the call to action and the advertiser before handing the ad itself over.
 * detach only drops the weak reference.
 */
package com.obdaro.android.mln.ads.networks.dfp.stream

import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

/**
 * Presents a DFP native ad in a stream cell: its assets first, then the ad itself, which makes
 * the registered views track clicks and impressions.
 */
class DfpBoxAdPresenter(private val data: DfpAdStreamData) : ListPresenter<DfpBoxAdPresenter.View> {

    /**
     * Held weakly, so a presenter kept by the adapter does not keep a recycled cell view alive.
     */
    private var viewRef by WeakRef<View>(null)

    override fun attachView(view: View) {
        viewRef = view
        val nativeAd = data.nativeAd
        view.setHeadline(nativeAd.headline)
        view.setBody(nativeAd.body)
        // Comparing with true treats a null controller as having no video, which falls back to the
        // image.
        if (nativeAd.videoController?.hasVideoContent() == true) {
            view.setVideo(nativeAd.videoController)
        } else {
            view.setImage(data.imageUrl)
        }
        view.setCallToAction(nativeAd.callToAction)
        view.setAdvertiser(nativeAd.advertiser)
        // This comes after every asset is set, so the views that get registered already show their
        // content.
        view.setNativeAd(nativeAd)
    }

    override fun detach() {
        viewRef = null
    }

    override fun getViewType() = View::class.java

    object FACTORY : StreamAdapter.PresenterFactory<DfpAdStreamData, View, DfpBoxAdPresenter> {
        override fun canCreate(data: DfpAdStreamData) = true

        override fun createPresenter(data: DfpAdStreamData) = DfpBoxAdPresenter(data)
    }

    interface View {
        fun setVideo(videoController: VideoController)
        fun setImage(imageUrl: String?)
        fun setCallToAction(callToAction: CharSequence?)
        fun setHeadline(headline: CharSequence?)
        fun setBody(body: CharSequence?)
        fun setAdvertiser(advertiser: CharSequence?)
        fun setNativeAd(ad: UnifiedNativeAd)
    }
}
