/*
 * Keeps one push channel's subscription state in step with a switch on screen. NEWS items use the
 * topic calls, and every other type uses the weather-channel calls; each state read is passed to
 * the view through setSwitchState. After the user asks for a change, the presenter reads the state
 * back at once. It then listens on pushStreamObservable on the main thread and reads the state
 * again whenever a result arrives in the REQUESTING state. A read made before attachView reaches
 * no view, and detach stops the listening.
 */
package com.obdaro.android.mln.app.ui.stream.subscription

import android.content.Context

import com.obdaro.android.mln.app.ui.stream.pushtopic.PushTopicData
import com.obdaro.android.mln.content.data.PushType
import com.obdaro.android.mln.push.Subscribable
import com.obdaro.mlndata.channels.PushManager
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class SubscriptionPresenter(val data: PushTopicData) : ListPresenter<SubscriptionPresenter.View>, Subscribable {


    /**
     * The view is held through WeakRef, so it can be null here; every call on it is null-safe.
     */
    private var viewRef by WeakRef<View>(null)

    /**
     * Holds the result of the last state read.
     */
    private var subscribed: Boolean = false
    private var subscription: Subscription? = null

    interface View {
        fun setData(data: PushTopicData)
        fun setSwitchState(enabled: Boolean)
    }

    fun getSubscriptionState(context: Context) {

        subscribed = if (data.type == PushType.NEWS) {
            isSubscribedToTopic(context, data.channelId)
        } else {
            isSubscribedToWeatherChannel(context, data.channelId)
        }

        viewRef?.setSwitchState(subscribed)
    }

    fun setDesiredSubscriptionState(context: Context, subscribe: Boolean) {

        if (data.type == PushType.NEWS) {
            if (subscribe) {
                subscribeToTopic(context, data.channelId)
            } else {
                unsubscribeFromTopic(context, data.channelId)
            }
        } else {
            if (subscribe) {
                subscribeToWeatherChannel(context, data.channelId)
            } else {
                unsubscribeFromWeatherChannel(context, data.channelId)
            }
        }

        getSubscriptionState(context)

        // Only one listener is kept. The earlier one is cancelled before a new one is created, so
        // repeated toggles do not stack callbacks.
        subscription?.unsubscribe()

        subscription = pushStreamObservable.observeOn(AndroidSchedulers.mainThread()).subscribe({ result: PushManager.UpdateResult ->
            if (result.state == PushManager.UpdateResult.State.REQUESTING) {
                getSubscriptionState(context)
            }
        })
    }

    override fun getViewType(): Class<View> = View::class.java

    /**
     * viewRef is set before setData so that a view which asks for its state from inside setData,
     * as SubscriptionViewHolder does, gets the answer.
     */
    override fun attachView(view: View) {
        viewRef = view
        view.setData(data)
    }

    /**
     * Clears the view and drops the push subscription, so no later result is delivered to this
     * presenter.
     */
    override fun detach() {
        viewRef = null
        subscription?.unsubscribe()
        subscription = null
    }

    class Factory() : StreamAdapter.PresenterFactory<PushTopicData, View, SubscriptionPresenter> {

        override fun createPresenter(data: PushTopicData): SubscriptionPresenter {
            return SubscriptionPresenter(data)
        }

        /**
         * Accepts every PushTopicData, so this factory never declines an item.
         */
        override fun canCreate(data: PushTopicData): Boolean {
            return true
        }
    }
}
