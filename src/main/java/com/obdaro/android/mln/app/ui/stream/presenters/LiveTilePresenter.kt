/*
 * Drives one live alert row. On attach it loads the alert at once and again on each emission of
 * the refresh stream, then pushes the title and text to the view on the main thread. It keeps the
 * latest alert so that a tap can open its URL. Dismissal removes the row's data from the stream.
 * The view reference and the subscription are set by attachView and cleared by detach, so the two
 * calls must come in pairs.
 */
package com.obdaro.android.mln.app.ui.stream.presenters

import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.obdaro.android.mln.app.ui.stream.data.LiveTileStreamData
import com.obdaro.mlndata.alerts.AppAlertService
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * The front-page row of the app's live alert: shows it while the alert service has one, rechecks
 * on each refresh, opens its link, or is dismissed.
 */
class LiveTilePresenter(
        private val data: LiveTileStreamData,
        private val service: AppAlertService,
        private val refreshes: Observable<String>
) : ListPresenter<LiveTilePresenter.View> {
    private var viewRef by WeakRef<View?>(null)
    private var alert: AppAlertService.AppAlert? = null
    private var subscription: Subscription? = null

    override fun attachView(view: View) {
        viewRef = view
        // Hides the row until the first load answers, because setAlert with a null title hides it.
        view.setAlert(null, null)
        // startWith starts the first load without waiting for a refresh, and switchMap drops a
        // load still in flight when a newer refresh arrives.
        subscription = refreshes.startWith(REFRESH)
                .switchMap {
                    // An empty result or a failed load both become null, which hides the row.
                    // Catching the error inside switchMap stops one failure from ending the later
                    // refreshes.
                    service.getAlert().map<AppAlertService.AppAlert?> { it }.defaultIfEmpty(null)
                            .onErrorReturn { error -> Timber.w(error, "Failed to load the live alert"); null }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    alert = it
                    viewRef?.setAlert(it?.title, it?.text)
                }, { Timber.w(it, "Live alert updates stopped") })
    }

    fun openAlert() {
        // Does nothing when there is no alert, when the alert has no URL or when no view is
        // attached.
        alert?.url?.let { viewRef?.openUrl(it) }
    }

    fun dismiss() = data.removeSelf()

    override fun getViewType() = View::class.java

    override fun detach() {
        subscription?.unsubscribe()
        viewRef = null
    }

    interface View {
        /** hides the row when there is no alert */
        fun setAlert(title: String?, text: String?)
        fun openUrl(url: String)
    }

    companion object {
        private const val REFRESH = "refresh"
    }

    class Factory(
            private val service: AppAlertService,
            private val refreshes: Observable<String>
    ) : StreamAdapter.PresenterFactory<LiveTileStreamData, View, LiveTilePresenter> {
        override fun createPresenter(data: LiveTileStreamData) = LiveTilePresenter(data, service, refreshes)
        override fun canCreate(data: LiveTileStreamData) = true
    }
}
