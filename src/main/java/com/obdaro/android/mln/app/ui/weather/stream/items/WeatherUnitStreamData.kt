/*
 * Marks the unit selector row in the stream, keyed by instance hash.
 */
package com.obdaro.android.mln.app.ui.weather.stream.items

import com.ixrotor.android.mln.streams.adapter.StreamData

class WeatherUnitStreamData : StreamData {
    override fun getId() = hashCode().toString()

}
