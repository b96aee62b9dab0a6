/*
 * Presents one push-notification topic row in a stream list and lets the user follow or unfollow
 * it. The presenter keeps the topic data plus main-topic, first-in-list and enabled flags, and
 * forwards each change to a view only while one is attached. attachView sends all stored state in
 * one setData call, so flags set before a view exists still reach it. Subscribing and
 * unsubscribing branch on the push type to weather-channel or topic calls, then show the result to
 * the view as its following state.
 */
package com.obdaro.android.mln.app.ui.stream.pushtopic

import android.content.Context

import com.obdaro.android.mln.content.data.PushType
import com.obdaro.android.mln.push.Subscribable
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

import timber.log.Timber

class PushTopicPresenter(private val data: PushTopicData) : ListPresenter<PushTopicPresenter.View>, Subscribable {
    override fun getViewType(): Class<View> = View::class.java
    /**
     * Both flags stay null until their setter runs, and setData receives that null unchanged.
     */
    private var isMainTopic: Boolean? = null
    private var isFirstInList: Boolean? = null
    private var isEnabled = true;

    /**
     * Held weakly, so the presenter does not keep the view alive; with no view, the setters only
     * update stored state.
     */
    private var viewRef by WeakRef<View?>(null)

    class Factory : StreamAdapter.PresenterFactory<PushTopicData, View, PushTopicPresenter> {
        override fun createPresenter(data: PushTopicData) = PushTopicPresenter(data)
        // Every PushTopicData gets this presenter.
        override fun canCreate(data: PushTopicData) = true
    }

    interface View {
        fun setData(data: PushTopicData, shouldEnableView: Boolean, isMainTopic: Boolean?, isFirstInList: Boolean?)

        fun setFollowing(shouldFollow: Boolean)
        fun setIsMainTopic(isMainTopic: Boolean)
        fun setIsFirst(isFirst: Boolean)
        fun setEnabled(shouldEnableView: Boolean)
        fun detach()
    }

    fun isFollowing(context: Context): Boolean {
        return isFollowing(context, data.channelId, data.type)
    }

    /**
     * OTHER has no subscription to check, so it is logged and counts as not following.
     */
    private fun isFollowing(context: Context, channelId: String, type: PushType): Boolean {
        return when (type) {
            PushType.WEATHER -> isSubscribedToWeatherChannel(context, channelId)
            PushType.NEWS -> isSubscribedToTopic(context, channelId);
            PushType.OTHER -> {
                Timber.e("PushType OTHER found. Data:" + data)
                false
            }
        }
    }

    fun setIsMainTopic(isMainTopic: Boolean) {
        this.isMainTopic = isMainTopic
        viewRef?.setIsMainTopic(isMainTopic)
    }

    fun setIsFirst(isFirst: Boolean) {
        this.isFirstInList = isFirst
        viewRef?.setIsFirst(isFirst)
    }

    fun setEnabled(shouldEnableView: Boolean) {
        // Only a change reaches the view: with isEnabled true, setEnabled(true) does nothing.
        if (shouldEnableView != this.isEnabled) {
            viewRef?.setEnabled(shouldEnableView)
            this.isEnabled = shouldEnableView
        }
    }

    fun subscribe(context: Context) {
        val isSubscribed = when (data.type) {
            PushType.WEATHER -> {
                Timber.e("subscribing to weather channel:" + data.channelId)
                subscribeToWeatherChannel(context, data.channelId)
            }
            PushType.NEWS -> {
                subscribeToTopic(context, data.channelId)
            }
            PushType.OTHER -> {
                Timber.e("PushType OTHER found. Data:" + data)
                false
            }
        }
        // A failed subscribe also pushes false, so the view shows not following.
        if (isSubscribed) {
            viewRef?.setFollowing(true)
        } else {
            viewRef?.setFollowing(false)
        }
    }

    fun unsubscribe(context: Context) {
        val isUnsubscribed = when (data.type) {
            PushType.WEATHER -> {
                unsubscribeFromWeatherChannel(context, data.channelId)
            }
            PushType.NEWS -> {
                unsubscribeFromTopic(context, data.channelId)
            }
            PushType.OTHER -> {
                Timber.e("PushType OTHER found. Data:" + data)
                false
            }
        }
        // A failed unsubscribe leaves the view's following state unchanged.
        if (isUnsubscribed) {
            viewRef?.setFollowing(false)
        }
    }

    override fun attachView(view: View) {
        this.viewRef = view

        view.setData(data, isEnabled, isMainTopic, isFirstInList)
    }

    override fun detach() {
        // The view is told to detach before the reference is cleared.
        viewRef?.detach()
        viewRef = null
    }
}
