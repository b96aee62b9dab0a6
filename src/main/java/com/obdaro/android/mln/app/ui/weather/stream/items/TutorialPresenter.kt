/*
 * Presents a tutorial cell: attachView stores the view and shows the content, accept and dismiss
 * forward the tutorial to that view, and detach clears it. The view is held only between
 * attachView and detach, so accept and dismiss do nothing while detached.
 */
package com.obdaro.android.mln.app.ui.weather.stream.items

import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class TutorialPresenter(val data: TutorialStreamData) : ListPresenter<TutorialPresenter.View> {
    override fun getViewType() = View::class.java
    private var viewRef: View? by WeakRef<View>()

    fun accept() {
        viewRef?.acceptTutorial(data)
    }

    fun dismiss() {
        viewRef?.dismissTutorial(data)
    }

    override fun attachView(view: View) {
        viewRef = view
        view.setContent(data)
    }

    override fun detach() {
        viewRef = null
    }

    interface View {
        fun setContent(data: TutorialStreamData)
        fun acceptTutorial(data: TutorialStreamData)
        fun dismissTutorial(data: TutorialStreamData)
    }

    class Factory(val data: TutorialStreamData) : StreamAdapter.PresenterFactory<TutorialStreamData, View, TutorialPresenter> {
        override fun canCreate(data: TutorialStreamData): Boolean {
            // Matches only the single tutorial constant this factory was built with.
            return this.data == data
        }

        override fun createPresenter(data: TutorialStreamData): TutorialPresenter {
            return TutorialPresenter(data)
        }

    }
}
