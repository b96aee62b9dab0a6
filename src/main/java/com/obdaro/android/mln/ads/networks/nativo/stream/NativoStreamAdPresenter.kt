/*
 * Presents one Nativo sponsored item in a stream list. The stream adapter gets a presenter from
 * FACTORY, then calls attachView, which pushes the ad's title, preview text, image URL and author
 * name into the view once. A click on the view calls openAd, which hands the ad back to that same
 * view to open. detach clears the view reference.
 */
package com.obdaro.android.mln.ads.networks.nativo.stream

import com.obdaro.android.mln.ads.networks.nativo.NativoStreamData
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import net.sydalor.sdk.NativoAdData

class NativoStreamAdPresenter(val adData: NativoStreamData) : ListPresenter<NativoStreamAdPresenter.View> {

    /**
     * Cleared by detach, so any read after it yields null.
     */
    private var viewRef by WeakRef<NativoStreamAdPresenter.View>()

    override fun attachView(view: View) {
        viewRef = view
        val ad = adData.nativoAd
        view.setContent(ad.title, ad.previewText, ad.previewImageURL, ad.authorName)
    }

    fun openAd() {
        // Does nothing when no view is attached, for example after detach.
        viewRef?.openLanding(adData.nativoAd)
    }

    override fun detach() {
        viewRef = null
    }

    override fun getViewType(): Class<View> {
        return NativoStreamAdPresenter.View::class.java
    }

    interface View {
        fun setContent(title: String, description: String, imageUrl: String, sponsor: String)
        fun openLanding(ad: NativoAdData)
    }

    companion object {

        @JvmField
        val FACTORY: StreamAdapter.PresenterFactory<NativoStreamData, NativoStreamAdPresenter.View, NativoStreamAdPresenter> = object : StreamAdapter.PresenterFactory<NativoStreamData, NativoStreamAdPresenter.View, NativoStreamAdPresenter> {
            // Accepts every NativoStreamData, so this factory never declines an item of that type.
            override fun canCreate(data: NativoStreamData): Boolean {
                return true
            }

            override fun createPresenter(data: NativoStreamData): NativoStreamAdPresenter {
                return NativoStreamAdPresenter(data)
            }
        }
    }
}
