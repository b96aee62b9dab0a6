/*
 * Binds one feed ad's image, title and text to a weakly held list-item view. launchAd asks that
 * view to open the ad, and sendImpression reports to the ad directly.
 */
package com.obdaro.android.mln.ads.networks.mln.stream

import com.obdaro.android.mln.ads.networks.mln.MlnAd
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class MlnFeedAdPresenter(private val data: MlnStreamData.Feed) : ListPresenter<MlnFeedAdPresenter.View> {

    private var viewRef by WeakRef<View>(null)

    fun launchAd() {
        // Does nothing after detach or once the view has been collected.
        viewRef?.openAd(data.ad)
    }

    fun sendImpression() {
        data.ad.onImpression()
    }

    override fun attachView(view: View) {
        viewRef = view
        // Pushes all three content values on every attach, including when a recycled view is bound
        // again.
        view.setContent(data.imageUrl, data.title, data.content)
    }

    override fun detach() {
        viewRef = null
    }

    override fun getViewType() = View::class.java

    object FACTORY : StreamAdapter.PresenterFactory<MlnStreamData.Feed, View, MlnFeedAdPresenter> {

        override fun createPresenter(data: MlnStreamData.Feed) = MlnFeedAdPresenter(data)

        /**
         * Accepts every Feed item.
         */
        override fun canCreate(data: MlnStreamData.Feed) = true
    }

    interface View {
        fun setContent(imageUrl: String, title: String, content: String)

        fun openAd(feedAd: MlnAd.Feed)
    }
}
