/*
 * Hands the whole topic list to its view in a single setData call on attach. detach forwards to
 * the view and then clears the reference. The factory accepts every ScrollableData and wraps it in
 * a new presenter.
 */
package com.obdaro.android.mln.app.ui.stream.pushtopic

import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class ScrollablePresenter(
        private val data: ScrollableData
) : ListPresenter<ScrollablePresenter.View> {

    private var viewRef by WeakRef<View?>(null)

    override fun attachView(view: View) {
        this.viewRef = view

        view.setData(data.dataList)
    }

    override fun getViewType() = View::class.java

    override fun detach() {
        this.viewRef?.detach()
        this.viewRef = null
    }

    class Factory : StreamAdapter.PresenterFactory<ScrollableData, View, ScrollablePresenter> {

        override fun createPresenter(data: ScrollableData): ScrollablePresenter {
            return ScrollablePresenter(data)
        }

        override fun canCreate(data: ScrollableData) = true
    }

    interface View {
        fun setData(dataList: List<PushTopicData>)
        fun detach()
    }

}
