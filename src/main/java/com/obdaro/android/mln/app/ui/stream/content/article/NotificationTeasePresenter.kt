/*
 * Drives a notification-style article row. attachView hands the whole ArticleStreamData and the
 * weather flag to the view in one setData call. navigate forwards the click action only while a
 * view is attached. Factory's canCreate returns true for any data, so it never rejects a row.
 */
package com.obdaro.android.mln.app.ui.stream.content.article

import com.obdaro.mlndata.content.impl.ClickAction
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class NotificationTeasePresenter(private val data: ArticleStreamData,
		private val isWeatherEnabled: Boolean) : ListPresenter<NotificationTeasePresenter.View> {

	private var viewRef: View? by WeakRef(null)

	fun navigate() {
		viewRef?.navigate(data.contentData.clickAction)
	}

	override fun attachView(view: View) {
		this.viewRef = view
		view.setData(data, isWeatherEnabled)
	}

	/**
	 * Notifies the view first, then clears the reference, so a later navigate does nothing.
	 */
	override fun detach() {
		viewRef?.detach()
		viewRef = null
	}

	override fun getViewType(): Class<View> = View::class.java

	class Factory(private val isWeatherEnabled: Boolean)
		: StreamAdapter.PresenterFactory<ArticleStreamData, View, NotificationTeasePresenter> {

		override fun createPresenter(data: ArticleStreamData) = NotificationTeasePresenter(data, isWeatherEnabled)

		override fun canCreate(data: ArticleStreamData) = true
	}

	interface View {
		fun detach()
		fun setData(data: ArticleStreamData, isWeatherEnabled: Boolean)
		fun navigate(clickUri: ClickAction)
	}
}
