/*
 * Backs a weather location list with a fixed layout: position 0 is the nearby cell, position 1
 * holds an optional tutorial, the saved locations follow, and the unit selector is always last.
 * The tutorial's presence shifts every location position by headerSize, so each method that
 * changes locationList converts list indexes to adapter positions by adding headerSize before
 * notifying. Location cells are matched by data id, not by object identity.
 */
package com.obdaro.android.mln.app.ui.weather.stream

import com.obdaro.android.mln.app.ui.weather.stream.items.TutorialStreamData
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherLocationPresenter
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherLocationStreamData
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherUnitStreamData
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.StreamData

class WeatherLocationAdapter(
        extensions: List<StreamAdapter.Extension<*, *, *, *, *, *>>
) : StreamAdapter(extensions) {
    private var tutorialCell: Cell<*, *, *>? = null
    private val nearbyCell = createCell(WeatherLocationStreamData.Static())
    private val locationList = mutableListOf<Cell<*, *, *>>()
    private val unitSelector = createCell(WeatherUnitStreamData())
    /**
     * Counts the nearby cell plus the tutorial when shown, so with a tutorial the first location
     * sits at position 2.
     */
    private val headerSize: Int get() = if (tutorialCell == null) 1 else 2

    fun refreshPushEnabled() {
        for (cell in locationList) {
            ((cell.presenter as? WeatherLocationPresenter))?.checkPushEnabled()
        }
    }

    /**
     * The extra 1 is the unit selector footer; with a tutorial and 3 locations the count is 2 + 3
     * + 1 = 6.
     */
    override fun getItemCount(): Int = headerSize + locationList.size + 1

    fun refreshPresenters() {
        (nearbyCell.presenter as? WeatherLocationPresenter)?.refreshConditionData()
        for (item in locationList) {
            (item.presenter as? WeatherLocationPresenter)?.refreshConditionData()
        }
    }


    /**
     * Returns an adapter position rather than a list index, or -1 when no cell has the same id.
     */
    fun indexOfLocation(location: WeatherLocationStreamData): Int {
        val index = locationList.indexOfFirst { it.data.id == location.id }
        return if (index >= 0) index + headerSize else -1
    }

    /**
     * The tutorial only ever occupies position 1, so removal always notifies that slot.
     */
    fun hideTutorial() {
        if (tutorialCell != null) {
            tutorialCell = null
            notifyItemRemoved(1)
        }
    }

    /**
     * Replacing an existing tutorial is reported as a removal followed by an insertion at the same
     * position.
     */
    fun showTutorial(tutorial: TutorialStreamData) {
        if (tutorialCell != null) {
            notifyItemRemoved(1)
        }
        tutorialCell = createCell(tutorial)
        notifyItemInserted(1)
    }

    fun getData(position: Int): StreamData {
        return getCell(position).data
    }

    override fun getCell(position: Int): Cell<*, *, *> {
        return when {
            position == 0 -> nearbyCell
            // Safe to force-unwrap because the null check in the same branch guards it.
            position == 1 && tutorialCell != null -> tutorialCell!!
            // With headerSize 2 and 3 locations, positions 2 to 4 map to indexes 0 to 2; position
            // 5 and anything beyond falls to the unit selector.
            position < locationList.size + headerSize -> locationList[position - headerSize]
            else -> unitSelector
        }
    }

    fun setLocations(locations: List<WeatherLocationStreamData>) {
        val cells = locations.map { createCell(it) }
        locationList.clear()
        locationList.addAll(cells)
        notifyDataSetChanged()
    }

    fun removeLocation(location: WeatherLocationStreamData) {
        val removeIndex = locationList.indexOfFirst { it.data.id == location.id }

        // A location that is not present is treated as a caller error and throws.
        if (removeIndex <= -1) {
            throw IllegalStateException("Unable to remove location that isn't in the adapter : $location [${locationList.map { it.data }}]")
        }
        locationList.removeAt(removeIndex)
        notifyItemRemoved(removeIndex + headerSize)
    }

    fun moveLocation(source: WeatherLocationStreamData, target: WeatherLocationStreamData) {
        val sourceIndex = locationList.indexOfFirst { it.data.id == source.id }
        val targetIndex = locationList.indexOfFirst { it.data.id == target.id }

        if (sourceIndex <= -1) {
            throw IllegalStateException("Unable to find source location in move : $source [${locationList.map { it.data }}]")
        }
        if (targetIndex <= -1) {
            throw IllegalStateException("Unable to find target location in move : $target [${locationList.map { it.data }}]")
        }

        // targetIndex is found before the removal and reused in the shortened list, so [A,B,C]
        // moving A onto C becomes [B,C,A], with A landing at C's old index.
        val removed = locationList.removeAt(sourceIndex)
        locationList.add(targetIndex, removed)

        val headerSize = headerSize
        notifyItemMoved(sourceIndex + headerSize, targetIndex + headerSize)
    }

    fun appendLocation(location: WeatherLocationStreamData) {
        locationList.add(createCell(location))
        // The new last index plus the header offset gives its adapter position.
        notifyItemInserted(locationList.size - 1 + headerSize)
    }
}
