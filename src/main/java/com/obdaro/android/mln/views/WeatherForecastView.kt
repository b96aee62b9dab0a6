/*
 * Shows forecast days as side-by-side columns, each stacking a title at the top, an icon in the
 * middle and a temperature at the bottom. setForecastData copies the list and runs
 * syncAttachedViews, which attaches, recycles or creates DayView column groups until their count
 * matches min(maxAttachedViews, forecast count). onMeasure derives maxAttachedViews and the spare
 * width from the widest column, and onLayout spreads the columns using that spare width. When the
 * count onMeasure allows differs from what is attached, onLayout posts another sync, so the column
 * count is settled over successive passes.
 */
package com.obdaro.android.mln.views

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.presenters.WeatherWidgetData
import com.obdaro.android.mln.kotlin.immutableCopy
import com.ixrotor.android.mln.views.utils.MeasureUtils
import com.squareup.picasso.Picasso

import kotlin.math.max
import kotlin.math.min
import kotlin.properties.Delegates

class WeatherForecastView @JvmOverloads constructor(
        context: Context,
        attrSet: AttributeSet? = null,
        defStyle: Int = 0
) : ViewGroup(context, attrSet, defStyle) {
    /**
     * Smallest gap allowed between two columns, used when deciding how many fit.
     */
    private val minCellPadding =
            context.resources.getDimension(R.dimen.weather_forecast_inner_padding).toInt()
    private val childFrame = Rect()
    private val layoutFrame = Rect()
    private var viewMaxWidth = 0
    private var maxAttachedViews = 0
    private var internalPadding = 0
    /**
     * Zero until the first measure, so the first sync attaches nothing; attached and scrap lists
     * hold whole columns, not single views.
     */
    private var forecastData: List<WeatherWidgetData.Forecast> = emptyList()
    private val attachedViews = mutableListOf<DayView>()
    private val scrapViews = mutableListOf<DayView>()

    fun setForecastData(data: List<WeatherWidgetData.Forecast>) {
        forecastData = data.immutableCopy()
        syncAttachedViews()
    }

    private fun syncAttachedViews() {
        val maxViews = min(maxAttachedViews, forecastData.size)
        // Surplus columns are taken from the front and moved to scrap for reuse.
        while (attachedViews.size > maxViews) {
            val removed = attachedViews.removeAt(0)
            removed.detachFrom(this)
            scrapViews.add(removed)
        }
        while (attachedViews.size < maxViews && scrapViews.isNotEmpty()) {
            val scrap = scrapViews.removeAt(0).also { scrapped ->
                scrapped.attachTo(this)
            }
            attachedViews.add(scrap)
        }

        // Lazy, so an inflater is fetched only when a new column must be built.
        val inflater by lazy {
            LayoutInflater.from(context)
        }
        while (attachedViews.size < maxViews) {
            attachedViews.add(DayView(inflater, this).apply {
                attachTo(this@WeatherForecastView)
            })
        }

        // Scrap is kept only while fewer columns than the limit are attached, for example when the
        // data is short.
        if (attachedViews.size == maxAttachedViews && scrapViews.isNotEmpty()) {
            scrapViews.clear()
        }

        // Attached count never exceeds forecastData.size, so each index has a forecast.
        attachedViews.forEachIndexed { index, dayView ->
            val forecast = forecastData[index]
            dayView.bind(forecast)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var childHeight = 0
        var childMeasuredWidth = 0
        attachedViews.forEach {
            it.allViews.forEach { child ->
                measureChild(child, widthMeasureSpec, heightMeasureSpec)
            }

            it.computeBounds()
            childMeasuredWidth = max(childMeasuredWidth, it.measuredWidth)
            childHeight = max(childHeight, it.measuredHeight)
        }
        // Example: 3 columns of 100 with an 8 gap and 16 padding each side give 300 + 16 + 32 =
        // 348.
        val contentWidth = attachedViews.size * childMeasuredWidth +
                max(0, attachedViews.size - 1) * minCellPadding + paddingLeft + paddingRight
        childHeight += paddingTop + paddingBottom

        val measuredWidth = MeasureUtils.clampToSpec(contentWidth, widthMeasureSpec)
        val measuredHeight = MeasureUtils.clampToSpec(childHeight, heightMeasureSpec)
        val excessWidth = measuredWidth - paddingLeft - paddingRight

        viewMaxWidth = childMeasuredWidth
        // With no measured column the limit is 1, so one column can be attached and measured on
        // the next pass.
        maxAttachedViews = if (viewMaxWidth == 0) 1 else {
            // Example: 330 of width with 100-wide columns and an 8 gap gives limit 3 and 30 left
            // over, which covers the 16 of gaps, so 3 fit; at 310 only 10 is left, so 2.
            val limit = excessWidth / viewMaxWidth
            val leftOver = excessWidth % viewMaxWidth
            if (leftOver < (limit - 1) * minCellPadding) { // we need one padding between each cell, MIN
                limit - 1
            } else {
                limit
            }
        }

        // Spare width beyond the columns, spread as gaps in onLayout.
        internalPadding = excessWidth - (maxAttachedViews * viewMaxWidth)

        setMeasuredDimension(
                measuredWidth,
                measuredHeight
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val viewsCount = min(attachedViews.size, maxAttachedViews)
        // Example: 30 spare across 3 columns gives gaps of 15, so columns start at 16, 131 and 246
        // and the last ends at 346.
        val cellPadding = if (viewsCount > 1) {
            internalPadding / (viewsCount - 1)
        } else {
            internalPadding
        }

        childFrame.set(
                paddingLeft,
                paddingTop,
                paddingLeft + viewMaxWidth,
                measuredHeight - paddingBottom
        )

        attachedViews.forEachIndexed { index, dayView ->
            if (index < viewsCount) {
                dayView.isVisible = true
                dayView.layout(childFrame, layoutFrame)
                childFrame.offset(viewMaxWidth + cellPadding, 0)
            } else {
                // Columns beyond the limit are hidden (GONE) rather than removed during layout.
                dayView.isVisible = false
            }
        }

        val visibleCount = min(maxAttachedViews, forecastData.size)
        // Adding or removing views inside layout is deferred with post; the next sync changes the
        // view tree, which brings another layout.
        if (attachedViews.size != visibleCount) {
            // defer the sync until after this layout pass
            post { syncAttachedViews() }
        }
    }

    /**
     * Holds one day's three views, which are children of the outer view group directly, not of a
     * nested container.
     */
    private class DayView(inflater: LayoutInflater, container: ViewGroup) {
        /**
         * Inflated without attaching; attachTo adds them.
         */
        val title: TextView = inflater.inflate(
                R.layout.weather_widget_title_text, container, false) as TextView
        val icon: ImageView = inflater.inflate(
                R.layout.weather_widget_conditions_icon, container, false) as ImageView
        val temp: TextView = inflater.inflate(
                R.layout.weather_widget_temperature_text, container, false) as TextView
        var measuredWidth = 0
            private set
        var measuredHeight = 0
            private set

        /**
         * Visibility of all three views changes only when the value actually flips.
         */
        var isVisible by Delegates.observable(true) { _, oldValue, newValue ->
            if (oldValue != newValue) {
                allViews.forEach { it.visibility = if (newValue) View.VISIBLE else View.GONE }
            }
        }

        val allViews: List<View> = listOf(title, icon, temp)

        fun attachTo(parent: ViewGroup) {
            allViews.forEach {
                parent.addView(it)
            }
        }

        fun detachFrom(parent: ViewGroup) {
            allViews.forEach {
                parent.removeView(it)
            }
        }

        fun bind(forecast: WeatherWidgetData.Forecast) {
            title.text = forecast.dayOfWeek
            temp.text = temp.resources.getString(R.string.temperature_format, forecast.temperature)
            Picasso.get()
                .load(forecast.iconUrl)
                .fit()
                .centerInside()
                .into(icon)
        }

        fun computeBounds() {
            // Column width is the widest view; column height is the three heights stacked.
            measuredWidth = allViews.fold(0) { widest, view -> max(widest, view.measuredWidth) }
            measuredHeight = allViews.fold(0) { total, view -> total + view.measuredHeight }
        }

        fun layout(
                container: Rect,
                cursor: Rect
        ) {
            Gravity.apply(
                    Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                    title.measuredWidth,
                    title.measuredHeight,
                    container,
                    cursor
            )
            title.layout(cursor.left, cursor.top, cursor.right, cursor.bottom)

            Gravity.apply(
                    Gravity.CENTER,
                    icon.measuredWidth,
                    icon.measuredHeight,
                    container,
                    cursor
            )
            icon.layout(cursor.left, cursor.top, cursor.right, cursor.bottom)

            Gravity.apply(
                    Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
                    temp.measuredWidth,
                    temp.measuredHeight,
                    container,
                    cursor
            )
            temp.layout(cursor.left, cursor.top, cursor.right, cursor.bottom)
        }
    }
}
