package com.obdaro.android.mln.app.ui.stream.pushtopic

import com.ixrotor.android.mln.streams.adapter.StreamData

/**
 * Those items in the list that show dates
 *
 * @param dataId The id of the associated stream data
 * @param epoch The epoch of the date shown
 *
 */
data class DateTopperData(private val dataId: String, val epoch: Long) : StreamData {
    /**
     * Joining data id and epoch keeps ids distinct per date, e.g. "a.1500".
     */
    override fun getId(): String = "$dataId.$epoch"
}
