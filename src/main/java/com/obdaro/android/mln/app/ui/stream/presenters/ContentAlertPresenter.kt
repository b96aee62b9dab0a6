package com.obdaro.android.mln.app.ui.stream.presenters

import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.obdaro.android.mln.app.interactor.ContentAlertInteractor
import com.obdaro.android.mln.app.ui.stream.data.ContentAlertStreamData
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.uri.MlnUri
import rx.Observable
import rx.Subscription

/**
 * The front-page row of unread push alerts: shows the newest unread alert and how many there are,
 * rechecks on each refresh, and opens the alerts (marking them read) or is dismissed.
 */
class ContentAlertPresenter(
        private val data: ContentAlertStreamData,
        private val interactor: ContentAlertInteractor,
        private val refreshes: Observable<String>
) : ListPresenter<ContentAlertPresenter.View>, ContentAlertInteractor.Receiver {
    private var viewRef by WeakRef<View?>(null)
    private var refreshSubscription: Subscription? = null

    override fun attachView(view: View) {
        viewRef = view
        view.setAlerts(null, 0)
        interactor.getUnreadAlerts(this)
        refreshSubscription = refreshes.subscribe { interactor.getUnreadAlerts(this) }
    }

    override fun onUnreadAlerts(unread: List<Article>) {
        viewRef?.setAlerts(unread.maxByOrNull { it.pubEpoch ?: 0L }?.title, unread.size)
    }

    fun openAlerts() {
        interactor.markAllRead()
        viewRef?.openAlerts(data.alertsUri)
        viewRef?.setAlerts(null, 0)
    }

    fun dismiss() {
        interactor.markAllRead()
        data.removeSelf()
    }

    override fun getViewType() = View::class.java

    override fun detach() {
        refreshSubscription?.unsubscribe()
        interactor.cancel()
        viewRef = null
    }

    interface View {
        /** hides the row when there is no unread alert */
        fun setAlerts(newestTitle: String?, count: Int)
        fun openAlerts(uri: MlnUri)
    }

    class Factory(
            private val interactor: ContentAlertInteractor,
            private val refreshes: Observable<String>
    ) : StreamAdapter.PresenterFactory<ContentAlertStreamData, View, ContentAlertPresenter> {
        override fun createPresenter(data: ContentAlertStreamData) = ContentAlertPresenter(data, interactor, refreshes)
        override fun canCreate(data: ContentAlertStreamData) = true
    }
}
