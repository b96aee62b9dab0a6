/*
 * Checks the weather locations screen that opens from the front page's weather widget: its current
 * location and units, searching for places by name, converting to Celsius, and the widget's tap
 * through to the forecast page. openLocations taps the widget's change_location view and returns
 * the started ChannelSelectionActivity together with its conditions list. openSearch opens the
 * search fragment from that list and returns its AutoCompleteTextView. weatherWidget waits for the
 * weather before picking the widget out of the front page.
 */
package com.obdaro.android.mln.app.activity

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.TextView
import com.obdaro.android.mln.app.fragment.WeatherSearchFragment
import com.obdaro.android.mln.R
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import standin.AppStarter
import standin.backend.BackendRule

@RunWith(RobolectricTestRunner::class)
class WeatherLocationsTest {
    @get:Rule
    val server = BackendRule()

    @Test
    fun theWidgetOpensTheWeatherLocationsWithTheCurrentLocationAndTheUnits() {
        val (locations, list) = openLocations()
        // Rows carry more than the place name, so rows are matched by prefix rather than by
        // equality.
        val shown = AppStarter.await("the locations") { AppStarter.texts(list).takeIf { it.any { t -> t.startsWith("New York") } } }
        // The current-location label is compared upper-cased, against the string resource read
        // from the same activity.
        assertTrue(shown.toString(), shown.any { it.startsWith(locations.getString(R.string.wsf_current_location).toUpperCase()) })
    }

    @Test
    fun placesSearchedByNameAreAddedToTheLocationsAndTheLastIsShownByTheWidget() {
        // The lookup for Albany is answered with a single channel, so typing the name yields one
        // match.
        server.backend.serve("/weather.example/v1/channels/search/albany.json",
                """{"channels": [{"id": "wx-alb", "name": "Albany, NY", "latitude": 42.65, "longitude": -73.75}]}""".toByteArray())
        // The controller is kept, not just the activity, so the home screen's lifecycle can be
        // replayed after the locations screen closes.
        val screen = AppStarter.startHome()
        val (locations, list) = openLocations(screen)
        // Each place needs a fresh search: the field is typed into, the test waits for at least
        // one suggestion, and pressing done adds the place as a new row.
        for (place in listOf("Albany", "Springfield")) {
            val search = openSearch(locations, list)
            search.setText(place)
            AppStarter.await("the match") { search.adapter?.takeIf { it.count > 0 } }
            search.onEditorAction(EditorInfo.IME_ACTION_DONE)
            AppStarter.await("the added place") { AppStarter.texts(list).takeIf { it.any { t -> t.startsWith(place) } } }
        }

        // back on the home screen, the widget shows the added place
        locations.finish()
        // Replays the lifecycle of going back to the home activity; the widget is then expected to
        // show Springfield, the last place added.
        screen.pause().stop().restart().start().resume()
        val frontPage = screen.get().findViewById<RecyclerView>(R.id.recycler)
        AppStarter.await("the widget's new place") { AppStarter.texts(frontPage).takeIf { "Springfield" in it } }
    }

    @Test
    fun aNameWithNoMatchClosesTheSearchAndAddsNothing() {
        val (locations, list) = openLocations()
        val search = openSearch(locations, list)
        search.setText("Atlantis")
        // The request path is compared in lower case, so the lookup counts whatever case the typed
        // name is sent in.
        AppStarter.await("the lookup") { server.backend.requested().firstOrNull { "channels/search/atlantis" in it.toLowerCase() } }
        AppStarter.settle()
        // After settling, no suggestion exists for the name, so pressing done below has no match
        // to add.
        assertEquals(0, search.adapter.count)
        search.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // Unit.takeIf yields a non-null value only once no WeatherSearchFragment is left in the
        // activity.
        AppStarter.await("the search to close") { Unit.takeIf { locations.supportFragmentManager.fragments.none { it is WeatherSearchFragment } } }
        assertTrue(AppStarter.texts(list).none { "Atlantis" in it })
    }

    @Test
    fun celsiusConvertsTheTemperaturesOfTheLocations() {
        val (_, list) = openLocations()
        val shown = AppStarter.await("the locations") { AppStarter.texts(list).takeIf { "40°" in it } }
        // the most severe alert still in force shows in place of the conditions
        assertTrue(shown.toString(), "Winter Storm Warning" in shown)
        // The Celsius button sits inside the list, so it is found through the list rather than the
        // activity.
        list.findViewById<TextView>(R.id.button_celsius).performClick()
        // Both parts are needed: the new value must appear and the Fahrenheit value must be gone,
        // or a half-updated list could pass.
        AppStarter.await("the temperature in celsius") { AppStarter.texts(list).takeIf { "5°" in it && "40°" !in it } }
    }

    @Test
    fun aTapOnTheWidgetOpensTheForecastPageOfItsLocation() {
        val home = AppStarter.startApp()
        val frontPage = home.findViewById<RecyclerView>(R.id.recycler)
        weatherWidget(frontPage).performClick()

        val forecast = AppStarter.next(home, ViewCategoryActivity::class.java)
        val web = AppStarter.await("the forecast page") { forecast.findViewById<WebView>(R.id.forecast_webview) }
        // lastLoadedUrl is null until the WebView has been asked to load, so the address is
        // awaited as well.
        val url = AppStarter.await("the forecast page's address") { shadowOf(web).lastLoadedUrl }
        assertTrue(url, url.startsWith("https://weather.example/forecast/wx-nyc?units=imperial"))
    }

    /**
     * When no controller is passed, a fresh home screen is started for the test.
     */
    private fun openLocations(screen: ActivityController<HomeScreenActivity> = AppStarter.startHome()): Pair<ChannelSelectionActivity, RecyclerView> {
        val home = screen.get()
        val frontPage = home.findViewById<RecyclerView>(R.id.recycler)
        weatherWidget(frontPage).findViewById<TextView>(R.id.change_location).performClick()

        val locations = AppStarter.next(home, ChannelSelectionActivity::class.java)
        return locations to locations.findViewById(R.id.conditions_list)
    }

    /** the front page's weather widget, once it shows the weather */
    private fun weatherWidget(frontPage: RecyclerView): View {
        AppStarter.await("the weather") { AppStarter.texts(frontPage).takeIf { "New York" in it } }
        // The widget is the only front-page child expected to hold a change_location view, which
        // is how it is told apart from the tiles.
        return (0 until frontPage.childCount).map { frontPage.getChildAt(it) }.first { it.findViewById<TextView>(R.id.change_location) != null }
    }

    /** the search field that the list's add button opens */
    private fun openSearch(locations: ChannelSelectionActivity, list: RecyclerView): AutoCompleteTextView {
        // If the add button is not laid out yet, the list is scrolled 200 pixels and the block
        // yields null, so the button is searched for again after the scroll.
        AppStarter.await("the add button") { list.findViewById<TextView>(R.id.button_add_location) ?: null.also { list.scrollBy(0, 200) } }.performClick()
        AppStarter.await("the search") { locations.supportFragmentManager.fragments.filterIsInstance<WeatherSearchFragment>().firstOrNull() }
        return AppStarter.await("the search field") { AppStarter.firstOf(locations.window.decorView, AutoCompleteTextView::class.java) }
    }
}
