/*
 * Runs WeatherLocationListPresenter against a single Screen object that serves as its view, its
 * view options and its permission manager. A PushManager is built over an in-memory weather
 * manager. The steps follow one order. Attaching shows the location tutorial. Accepting it twice
 * requests the permission once. Granting the permission hides the tutorial and refreshes the
 * resolved location. Channels are then added, moved and removed while ApplicationWeatherState
 * keeps the user-activated location. Assertions read the Screen's recorded fields, the weather
 * manager's order and tracking, and the state's active id.
 */
package com.obdaro.android.mln.app.ui.weather

import com.google.common.base.Optional
import com.google.common.collect.ImmutableList
import com.obdaro.android.mln.app.data.ApplicationWeatherState
import com.obdaro.android.mln.app.ui.weather.stream.items.TutorialStreamData
import com.obdaro.android.mln.app.ui.weather.stream.items.WeatherLocationStreamData
import com.obdaro.android.mln.application.permission.PermissionManager
import com.obdaro.android.mln.application.permission.PermissionManager.Permission
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.channels.managers.MutableUserChannelManager
import com.obdaro.mlndata.channels.managers.UserChannelManager
import com.obdaro.mlndata.channels.topics.TopicChannel
import com.obdaro.mlndata.channels.users.UserChannel
import com.obdaro.mlndata.channels.utils.ChannelUtils
import com.obdaro.mlndata.channels.utils.JsonRepo
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.push.PushService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.backend.BackendRule

@RunWith(RobolectricTestRunner::class)
class WeatherLocationListPresenterTest {
    @get:Rule
    val server = BackendRule()

    /**
     * shouldShowAlert and shouldShowLocation start true and are written by the presenter. Every
     * permission reports UNASKED. isRequesting turns true once any permission has been requested,
     * and that is what lets the second accept be ignored.
     */
    class Screen : WeatherLocationListPresenter.View, WeatherLocationListPresenter.ViewOptions, PermissionManager {
        override var shouldShowAlert = true
        override var shouldShowLocation = true
        var shown: TutorialStreamData? = null
        var locations = mutableListOf<WeatherLocationStreamData>()
        // Counts calls to updateResolvedLocation; the grant below is expected to cause exactly 1.
        var resolvedUpdates = 0
        val requested = mutableListOf<Permission>()

        override fun setWeatherLocations(locations: List<WeatherLocationStreamData>) { this.locations = locations.toMutableList() }
        // Removal and addition change the list in place, so the test sees the presenter's
        // incremental edits after setWeatherLocations has replaced the list.
        override fun removeLocation(victim: WeatherLocationStreamData) { locations.remove(victim) }
        override fun addLocation(location: WeatherLocationStreamData) { locations.add(location) }
        override fun updateResolvedLocation() { resolvedUpdates++ }
        override fun setTutorial(tutorial: TutorialStreamData?) { shown = tutorial }
        override fun moveLocations(source: WeatherLocationStreamData, onto: WeatherLocationStreamData) {}
        override fun focusLocation(data: WeatherLocationStreamData) {}
        override fun getPermissionStatus(permission: Permission) = Permission.Status.UNASKED
        override fun isRequesting(listener: PermissionManager.OnPermissionStatusListener) = requested.isNotEmpty()
        override fun requestPermission(permission: Permission, listener: PermissionManager.OnPermissionStatusListener) { requested.add(permission) }
    }

    /**
     * Every channel shares one set of coordinates and uses its id as its name, so only the ids
     * tell them apart.
     */
    private fun channel(id: String) = WeatherContentChannel(id, id, 40.7, -74.0, null, true)

    @Test
    fun locationsAreAddedMovedAndRemovedAndTheLocationTutorialAsksOnce() {
        val repo = { JsonRepo.MemBacked<List<UserChannel>>(ChannelUtils.gson(), UserChannel.LIST_TYPE) }
        val weather = MutableUserChannelManager<WeatherContentChannel>(repo(), ImmutableList.of(), ImmutableList.of(), null)
        val pushManager = PushManager(
                UserChannelManager<TopicChannel>(repo(), ImmutableList.of(), ImmutableList.of(), null), weather,
                PushService(server.network(), "https://push.example/register", "3034", "token-1"),
                JsonRepo.MemBacked(ChannelUtils.gson(), PushManager.State::class.java), 100)
        val state = ApplicationWeatherState(RuntimeEnvironment.getApplication().getSharedPreferences("wx", 0),
                Optional.absent(), channel("wx-default"))
        val screen = Screen()
        // The same screen is passed for both view options and permissions; attach below supplies
        // it again as the view.
        val presenter = WeatherLocationListPresenter(true, pushManager, state, screen, screen)

        presenter.attach(screen)
        assertEquals(TutorialStreamData.REQUEST_LOCATION, screen.shown)
        presenter.acceptData(TutorialStreamData.REQUEST_LOCATION)
        // By the second accept, isRequesting already returns true, so `requested` should still
        // hold a single LOCATION entry.
        presenter.acceptData(TutorialStreamData.REQUEST_LOCATION)
        assertEquals(listOf(Permission.LOCATION), screen.requested)
        presenter.onPermissionStatus(Permission.LOCATION, Permission.Status.GRANTED)
        assertEquals(null, screen.shown)
        // Granting clears shouldShowLocation, so the tutorial is not offered again on a later
        // attach.
        assertFalse(screen.shouldShowLocation)
        assertEquals(1, screen.resolvedUpdates)

        presenter.addChannel(channel("wx-nyc"))
        presenter.addChannel(channel("wx-spr"))
        // Adding wx-nyc a second time adds no row, leaving 2 locations, and the active id ends as
        // wx-nyc.
        presenter.addChannel(channel("wx-nyc"))
        assertEquals(2, screen.locations.size)
        assertEquals("wx-nyc", state.userActivatedChannelId.get())

        // The order was wx-nyc then wx-spr; moving wx-spr onto wx-nyc puts wx-spr first, at index
        // 0.
        presenter.moveData(WeatherLocationStreamData.Managed("wx-spr", true), WeatherLocationStreamData.Managed("wx-nyc", true))
        assertEquals(0, weather.indexOf("wx-spr"))

        // Removing wx-nyc, the active channel, stops tracking it and clears the stored active id,
        // while wx-spr stays tracked.
        presenter.removeData(WeatherLocationStreamData.Managed("wx-nyc", true))
        assertFalse(weather.isTrackingChannel("wx-nyc"))
        assertFalse("removing the active location follows the device's location again", state.userActivatedChannelId.isPresent)
        assertTrue(weather.isTrackingChannel("wx-spr"))
    }
}
