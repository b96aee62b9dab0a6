/*
 * Checks which location WeatherStreamPresenter shows: the state's active channel only while the
 * user channel manager tracks it, otherwise the fallback channel given to ApplicationWeatherState.
 * The test builds the presenter's dependencies by hand: an observable weather state, a
 * WeatherModule on BackendRule's network, and a channel manager backed by an in-memory repository.
 * It then attaches recording Widget views to presenters from one Factory, before and after New
 * York is tracked. Weather loads asynchronously, so each check first pumps the main looper until
 * the widget has received data.
 */
package com.obdaro.android.mln.app.ui.stream.presenters

import android.os.Looper
import com.google.common.base.Optional
import com.google.common.collect.ImmutableList
import com.obdaro.android.mln.app.data.ApplicationWeatherState
import com.obdaro.android.mln.app.data.ObservableWeatherState
import com.obdaro.android.mln.app.injection.WeatherModule
import com.obdaro.android.mln.app.ui.stream.data.WeatherStreamData
import com.obdaro.mlndata.channels.managers.MutableUserChannelManager
import com.obdaro.mlndata.channels.users.UserChannel
import com.obdaro.mlndata.channels.utils.ChannelUtils
import com.obdaro.mlndata.channels.utils.JsonRepo
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.content.uri.MlnUri
import com.obdaro.mlndata.weather.service.WeatherService
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendRule

@RunWith(RobolectricTestRunner::class)
class WeatherStreamPresenterTest {
    @get:Rule
    val server = BackendRule()

    /**
     * Records only the location and the data, because the assertions read nothing else; every
     * other callback is a no-op.
     */
    class Widget : WeatherStreamPresenter.WeatherView {
        var location: String? = null
        var data: WeatherWidgetData? = null
        override fun setWeatherLocation(location: String?) { this.location = location }
        override fun setWeatherData(data: WeatherWidgetData?) { this.data = data }
        override fun setHasCurrentWeather(hasCurrentWeather: Boolean) {}
        override fun animateLoading(animate: Boolean) {}
        override fun hideLoading() {}
        override fun showLoading(showError: Boolean) {}
        override fun launchWeatherChooser() {}
        override fun launchCurrentWeather(currentWeatherUri: MlnUri) {}
    }

    /**
     * Polls at most 100 times with 50 ms sleeps, so for about 5 seconds. Each round idles the main
     * looper so that posted callbacks can deliver the result. On timeout it returns silently and
     * leaves data null, so the `!!` in the assertions that follow fails.
     */
    private fun awaitWeather(widget: Widget) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (widget.data != null) return
            Thread.sleep(50)
        }
    }

    @Test
    fun theWidgetShowsTheChosenLocationOnlyWhileItIsTrackedElseTheDefault() {
        val springfield = WeatherContentChannel("wx-spr", "Springfield, IL", 39.8, -89.6, null, true)
        val newYork = WeatherContentChannel("wx-nyc", "New York, NY", 40.7, -74.0, null, true)
        // Springfield is the last constructor argument; the first presenter's assertions show that
        // it is the channel used when the active one isn't tracked.
        val state = ObservableWeatherState(ApplicationWeatherState(
                RuntimeEnvironment.getApplication().getSharedPreferences("wx", 0), Optional.absent(), springfield))
        val module = WeatherModule(WeatherService(server.network(), "https://weather.example"),
                WeatherChannelDiscovery(server.network(), "https://weather.example"), state, true)
        val weather = MutableUserChannelManager<WeatherContentChannel>(
                JsonRepo.MemBacked<List<UserChannel>>(ChannelUtils.gson(), UserChannel.LIST_TYPE),
                ImmutableList.of(), ImmutableList.of(), null)
        // New York becomes active before any manager tracks it, so the first presenter is expected
        // to pass over it.
        state.setChannelToActive(newYork)
        val factory = WeatherStreamPresenter.Factory(module, weather)

        val untracked = Widget()
        factory.createPresenter(WeatherStreamData(null, null, WeatherService.Units.IMPERIAL)).attachView(untracked)
        awaitWeather(untracked)
        // The view's location is cut at the comma, turning "Springfield, IL" into "Springfield",
        // while the data below keeps the full name.
        assertEquals("long names are cut at the comma", "Springfield", untracked.location)
        assertEquals("Springfield, IL", untracked.data!!.location)
        // The forecast list taken from the backend's answer for the fallback location is expected
        // to hold exactly 3 entries.
        assertEquals(3, untracked.data!!.forecasts.size)

        // Tracking starts only after the first presenter has shown its data, so a new presenter
        // from the same factory is needed to see the change.
        weather.addChannel(newYork, false)
        val tracked = Widget()
        factory.createPresenter(WeatherStreamData(null, null, WeatherService.Units.IMPERIAL)).attachView(tracked)
        awaitWeather(tracked)
        assertEquals("New York", tracked.location)
        // 40 is the temperature the backend's answer is expected to give for New York in imperial
        // units; it also proves that the tracked channel's data was fetched.
        assertEquals(40, tracked.data!!.conditions.temperature)
    }
}
