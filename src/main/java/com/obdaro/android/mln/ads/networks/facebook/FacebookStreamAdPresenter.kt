/*
 * Binds one loaded native ad to whichever list row view is attached, giving the ad to the view on
 * attach and asking the view to release it on detach. Its Factory creates presenters only for
 * stream data whose wide flag matches the mode the factory was built with.
 */
package com.obdaro.android.mln.ads.networks.facebook

import com.facebook.ads.NativeAd
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class FacebookStreamAdPresenter(
    private val nativeAd: NativeAd
) : ListPresenter<FacebookStreamAdPresenter.View> {

    private var viewRef by WeakRef<FacebookStreamAdPresenter.View?>(null)

    override fun attachView(view: FacebookStreamAdPresenter.View) {
        viewRef = view
        view.setNativeAd(nativeAd)
    }

    /**
     * The view is told to release the ad before the reference is dropped, and a detach with no
     * attached view does nothing.
     */
    override fun detach() {
        viewRef?.clearNativeAd(nativeAd)
        viewRef = null
    }

    override fun getViewType(): Class<FacebookStreamAdPresenter.View> = FacebookStreamAdPresenter.View::class.java

    interface View {
        fun setNativeAd(ad: NativeAd)
        fun clearNativeAd(ad: NativeAd)
    }

    class Factory(private val wideMode: Boolean) : StreamAdapter.PresenterFactory<FacebookStreamData, FacebookStreamAdPresenter.View, FacebookStreamAdPresenter> {

        override fun canCreate(data: FacebookStreamData): Boolean {
            //pay attention to wide vs thin mode
            return data.isWide == wideMode
        }

        override fun createPresenter(data: FacebookStreamData): FacebookStreamAdPresenter {
            return FacebookStreamAdPresenter(data.ad)
        }
    }

}
