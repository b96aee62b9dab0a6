/*
 * Wraps a list of push topic items into one wide stream entry whose id is the same for every
 * instance.
 */
package com.obdaro.android.mln.app.ui.stream.pushtopic

import com.ixrotor.android.mln.streams.adapter.StreamData

data class ScrollableData(
        val dataList: List<PushTopicData>
) : StreamData, StreamData.Spannable {

    override fun getId(): String {
        return TAG + ".SCROLLER"
    }

    override fun isWide() = true

    companion object {
        val TAG: String = ScrollableData::class.java.simpleName
    }

}
