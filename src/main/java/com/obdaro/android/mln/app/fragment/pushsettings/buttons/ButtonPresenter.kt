/*
 * Presents one fixed ButtonData to whatever row view is attached: attaching stores the view and
 * pushes the data into it at once, and detaching clears the stored reference. The nested factory
 * accepts every ButtonData, and getViewType names the View interface the adapter must pair with
 * this presenter.
 */
package com.obdaro.android.mln.app.fragment.pushsettings.buttons

import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class ButtonPresenter(private val data: ButtonData) : ListPresenter<ButtonPresenter.View> {

    private var viewRef by WeakRef<View>(null)

    interface View {
        fun setData(data: ButtonData)
    }

    override fun detach() {
        viewRef = null
    }

    override fun attachView(view: View) {
        viewRef = view
        // The data is pushed here because the presenter has no later updates to send.
        view.setData(data)

    }

    class Factory : StreamAdapter.PresenterFactory<ButtonData, View, ButtonPresenter> {
        override fun createPresenter(data: ButtonData): ButtonPresenter {
            return ButtonPresenter(data)
        }

        override fun canCreate(data: ButtonData): Boolean {
            return true
        }

    }

    override fun getViewType(): Class<View> {
        return View::class.java
    }
}
