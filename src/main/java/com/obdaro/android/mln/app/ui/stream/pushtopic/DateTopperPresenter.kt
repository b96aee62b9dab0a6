/*
 * Binds a single stream item to a row view, and one presenter type serves both date rows and text
 * rows. The two factories let the adapter build it for either DateTopperData or TextData. When a
 * view attaches, the presenter checks the concrete type of its data and calls either setDate with
 * the epoch or setText with the whole TextData. Any other StreamData leaves the view untouched,
 * and detach clears the stored view reference.
 */
package com.obdaro.android.mln.app.ui.stream.pushtopic

import com.obdaro.android.mln.app.fragment.pushsettings.text.TextData
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamData

class DateTopperPresenter(val data: StreamData) : ListPresenter<DateTopperPresenter.View> {

    private var viewRef by WeakRef<View>(null)

    override fun attachView(view: DateTopperPresenter.View) {
        viewRef = view

        when (data) {
            is DateTopperData -> {
                view.setDate(data.epoch)
            }
            is TextData -> {
                view.setText(data)
            }
        }
    }

    /**
     * Tells the adapter which view interface this presenter binds to, so it is paired with a
     * holder implementing View.
     */
    override fun getViewType(): Class<View> {
        return DateTopperPresenter.View::class.java

    }

    override fun detach() {
        viewRef = null
    }

    class DateFactory : StreamAdapter.PresenterFactory<DateTopperData, View, DateTopperPresenter> {

        override fun createPresenter(data: DateTopperData): DateTopperPresenter {
            return DateTopperPresenter(data)
        }

        override fun canCreate(data: DateTopperData) = true
    }

    class TextFactory : StreamAdapter.PresenterFactory<TextData, View, DateTopperPresenter> {

        override fun createPresenter(data: TextData): DateTopperPresenter {
            return DateTopperPresenter(data)
        }

        override fun canCreate(data: TextData) = true
    }

    interface View {
        fun setDate(epoch: Long)
        fun setText(data: TextData)
    }
}
