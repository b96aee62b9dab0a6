/*
 * Enumerates the tutorial cards, each identified by its constant name and always removable.
 */
package com.obdaro.android.mln.app.ui.weather.stream.items

import com.ixrotor.android.mln.streams.adapter.StreamData

enum class TutorialStreamData : StreamData, StreamData.RouterRemovable {
    REQUEST_LOCATION, INFORM_ALERTS;

    override fun getId(): String = name
    override fun isRemovable(): Boolean = true
}
