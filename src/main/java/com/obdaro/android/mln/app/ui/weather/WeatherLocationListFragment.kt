/*
 * Shows a reorderable list of weather locations with pull-to-refresh, drag-to-move and
 * swipe-to-delete. Gestures reach this fragment as StreamTouchHelper controller calls and are
 * turned into data objects for the presenter, which the host activity supplies. The presenter
 * answers through the View callbacks, and those forward to the adapter, so the list changes only
 * when the presenter calls back. Views are built in onCreateView, the adapter in
 * onActivityCreated, and the presenter is attached last and detached in onDestroy.
 */
package com.obdaro.android.mln.app.ui.weather

import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder
import com.obdaro.android.mln.app.ui.weather.stream.WeatherLocationAdapter
import com.obdaro.android.mln.app.ui.weather.stream.items.TutorialStreamData
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherLocationStreamData
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherLocationViewHolder
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherUnitPresenter
import com.obdaro.android.mln.application.MobileLocalNews
import com.ixrotor.android.mln.kotlin.extensions.findDrawable
import com.ixrotor.android.mln.kotlin.extensions.density
import com.ixrotor.android.mln.kotlin.extensions.postClosure
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook
import com.ixrotor.android.mln.streams.util.MarginItemDecoration
import com.ixrotor.android.mln.streams.util.SelectedItemDecoration
import com.ixrotor.android.mln.streams.util.StreamDataUtils
import com.ixrotor.android.mln.streams.util.StreamTouchHelper

class WeatherLocationListFragment :
        Fragment(),
        WeatherLocationListPresenter.View,
        StreamTouchHelper.Controller,
        WeatherLocationViewHolder.OnSelectedListener {

    /**
     * Assigned in onActivityCreated, not onCreateView, so any call that reaches it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: WeatherLocationAdapter
    private lateinit var swipeRefreshView: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var touchHelper: StreamTouchHelper

    /**
     * The hosting activity must implement this; it owns the presenter and handles location
     * resolution and selection.
     */
    interface Host {
        val presenter: WeatherLocationListPresenter
        fun resolveCurrentLocation()
        fun onLocationSelected()
    }

    /**
     * Null while detached, but throws if the attached activity lacks Host, so a wrong host fails
     * at once instead of silently doing nothing.
     */
    private fun getHostActivity(): Host? = activity?.let { it as? Host ?: throw IllegalStateException("Must be attached to an activity that implements the Host interface") }

    /**
     * Callers use safe calls, so gestures or callbacks arriving while detached are dropped.
     */
    private fun getPresenter(): WeatherLocationListPresenter? = getHostActivity()?.presenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        inflater.inflate(R.layout.fragment_weather_selection, container, false).apply {
            // SwipeRefreshView
            swipeRefreshView = findViewById<View>(R.id.refreshLayout) as? SwipeRefreshLayout
                    ?: throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(R.id.refreshLayout)} and type ${SwipeRefreshLayout::class.java.simpleName}")
            swipeRefreshView.setOnRefreshListener { refreshConditions() }
            // RecyclerView
            recyclerView = findViewById<View>(R.id.conditions_list) as? RecyclerView
                    ?: throw IllegalStateException("Unable to find view with id ${resources.getResourceEntryName(R.id.conditions_list)} and type ${RecyclerView::class.java.simpleName}")
            recyclerView.apply {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                // Margins are given in dp and scaled to pixels, e.g. at density 2.0 the 10 and 12
                // become 20 and 24.
                addItemDecoration(MarginItemDecoration(MarginItemDecoration.Spec.newSpec(10 * context.density), MarginItemDecoration.Spec.newSpec(12 * context.density)))
            }
            // MLN goodies
            touchHelper = StreamTouchHelper.attach(
                    dragDirs = ItemTouchHelper.UP or ItemTouchHelper.DOWN,
                    swipeDirs = ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
                    recyclerView = recyclerView,
                    drawable = requireContext().findDrawable(R.drawable.ic_delete_black_36dp),
                    controller = this@WeatherLocationListFragment
            )

            // Returns the inflated root from onCreateView out of the inline apply block.
            return this
        }
    }

    override fun onResume() {
        super.onResume()
        // The push-enabled state is refreshed only on API 26 and up; adapter is already set
        // because onActivityCreated runs before onResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            adapter.refreshPushEnabled()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the listener, adapter and layout manager so the discarded view hierarchy stops
        // referring to this fragment and its adapter.
        swipeRefreshView.setOnRefreshListener(null)
        recyclerView.adapter = null
        recyclerView.layoutManager = null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Setup
        val addLocationHost: WeatherUnitPresenter.LocationAdder = activity?.let { it as? WeatherUnitPresenter.LocationAdder }
                ?: throw IllegalStateException("Hosting activity must support adding a location") // activity non-null if adapting succeeds
        val weatherModule = MobileLocalNews.getWeatherModule()
        val pushModule = MobileLocalNews.getPushModule()
        // The tutorials extension receives the presenter, which is null if the fragment has no
        // activity.
        val streamExtensions = StreamExtensionBuilder()
                .weatherLocationList(
                        this,
                        weatherModule.state,
                        pushModule.pushManager.weatherManager,
                        weatherModule.service,
                        addLocationHost)
                .tutorials(getPresenter())
                .createExtensions()
        // One theme color tints the refresh spinner, the swipe background, the selection
        // decoration and the adapter items.
        val appThemeTinter = MobileLocalNews.getAppThemeTinter()
        swipeRefreshView.setColorSchemeColors(appThemeTinter.color)
        touchHelper.tintColor = appThemeTinter.color
        recyclerView.addItemDecoration(SelectedItemDecoration(appThemeTinter.color))
        adapter = WeatherLocationAdapter(streamExtensions).apply {
            addHook(StreamTintHook(appThemeTinter.color))
        }
        recyclerView.adapter = adapter

        // Start operation
        getPresenter()?.attach(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the attach in onActivityCreated.
        getPresenter()?.detach()
    }

    /**
     * Only items that StreamDataUtils reports as movable can be dragged.
     */
    override fun canMove(position: Int): Boolean = StreamDataUtils.isMovable(adapter.getData(position))
    /**
     * Positions become data objects before reaching the presenter; the adapter moves nothing until
     * moveLocations is called back.
     */
    override fun move(source: Int, target: Int) {
        val sourceData = adapter.getData(source)
        val targetData = adapter.getData(target)
        getPresenter()?.moveData(
                source = sourceData,
                target = targetData)
    }

    /**
     * Swipe-to-delete is offered only for items reported as router-removable.
     */
    override fun canDelete(position: Int): Boolean = StreamDataUtils.isRouterRemovable(adapter.getData(position))
    override fun delete(position: Int) {
        // The row stays until the presenter calls removeLocation.
        getPresenter()?.removeData(adapter.getData(position))
    }

    override fun focusLocation(data: WeatherLocationStreamData) {
        val targetPosition = adapter.indexOfLocation(data)
        // A negative index means the location is not in the list, so nothing scrolls.
        if (targetPosition > -1)
            recyclerView.smoothScrollToPosition(targetPosition)
    }

    override fun setTutorial(tutorial: TutorialStreamData?) {
        // A null tutorial hides any tutorial shown.
        if (tutorial != null) adapter.showTutorial(tutorial)
        else adapter.hideTutorial()
    }

    override fun setWeatherLocations(locations: List<WeatherLocationStreamData>) {
        adapter.setLocations(locations)
    }
    override fun moveLocations(source: WeatherLocationStreamData, onto: WeatherLocationStreamData) {
        adapter.moveLocation(source, onto)
    }
    override fun removeLocation(victim: WeatherLocationStreamData) {
        adapter.removeLocation(victim)
    }
    override fun addLocation(location: WeatherLocationStreamData) {
        adapter.appendLocation(location)
    }

    /**
     * Resolving the current location is left to the host activity.
     */
    override fun updateResolvedLocation() {
        getHostActivity()?.resolveCurrentLocation()
    }
    override fun onLocationSelected() {
        getHostActivity()?.onLocationSelected()
    }

    /**
     * Refreshes the shown conditions and hides the refresh indicator after a short delay.
     */
    private fun refreshConditions() {
        // The indicator is hidden after a fixed 1200 ms, whether or not the presenters have
        // finished refreshing.
        adapter.refreshPresenters()
        swipeRefreshView.postClosure(1200L) { isRefreshing = false }
    }

}
