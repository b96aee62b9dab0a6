/*
 * Binds one box ad's data to a weakly held list-item view. Attaching pushes the image URL,
 * launchAd asks the view to open the ad, and sendImpression reports to the ad directly.
 */
package com.obdaro.android.mln.ads.networks.mln.stream

import com.obdaro.android.mln.ads.networks.mln.MlnAd
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

/**
 * Presenter for the Mln ads
 */
class MlnBoxAdPresenter(private val data: MlnStreamData.Box) : ListPresenter<MlnBoxAdPresenter.View> {

    private var viewRef by WeakRef<View>(null)

    fun sendImpression() {
        data.ad.onImpression()
    }

    override fun attachView(view: View) {
        viewRef = view
        view.setImage(data.imageUrl)
    }

    fun launchAd() {
        // Does nothing after detach or once the view has been collected.
        viewRef?.openAd(data.ad)
    }

    override fun detach() {
        viewRef = null
    }

    override fun getViewType() = View::class.java

    object FACTORY : StreamAdapter.PresenterFactory<MlnStreamData.Box, View, MlnBoxAdPresenter> {

        override fun createPresenter(data: MlnStreamData.Box) = MlnBoxAdPresenter(data)

        /**
         * Accepts every Box item, so this factory never declines one.
         */
        override fun canCreate(data: MlnStreamData.Box) = true
    }

    interface View {
        fun setImage(imageUrl: String)

        fun openAd(boxAd: MlnAd.Box)
    }
}
