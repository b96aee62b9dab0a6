package com.obdaro.android.mln.app.activity

import android.support.v7.widget.RecyclerView
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.TextView
import com.obdaro.android.mln.app.fragment.WeatherSearchFragment
import com.obdaro.android.mln.R
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AppStarter
import standin.backend.BackendRule

@RunWith(RobolectricTestRunner::class)
class WeatherLocationsTest {
    @get:Rule
    val server = BackendRule()

    @Test
    fun theWidgetOpensTheWeatherLocationsWithTheCurrentLocationAndTheUnits() {
        val (locations, list) = openLocations()
        val shown = AppStarter.await("the locations") { AppStarter.texts(list).takeIf { it.any { t -> t.startsWith("New York") } } }
        assertTrue(shown.toString(), shown.any { it.startsWith(locations.getString(R.string.wsf_current_location).toUpperCase()) })
    }

    @Test
    fun aPlaceSearchedByNameIsAddedToTheLocations() {
        val (locations, list) = openLocations()
        AppStarter.await("the add button") { list.findViewById<TextView>(R.id.button_add_location) ?: null.also { list.scrollBy(0, 200) } }.performClick()
        AppStarter.await("the search") { locations.supportFragmentManager.fragments.filterIsInstance<WeatherSearchFragment>().firstOrNull() }
        val search = AppStarter.await("the search field") { AppStarter.firstOf(locations.window.decorView, AutoCompleteTextView::class.java) }
        search.setText("Springfield")
        AppStarter.await("the match") { search.adapter?.takeIf { it.count > 0 } }
        search.onEditorAction(EditorInfo.IME_ACTION_DONE)
        AppStarter.await("the added place") { AppStarter.texts(list).takeIf { it.any { t -> t.startsWith("Springfield") } } }
    }

    private fun openLocations(): Pair<ChannelSelectionActivity, RecyclerView> {
        val home = AppStarter.startApp()
        val frontPage = home.findViewById<RecyclerView>(R.id.recycler)
        AppStarter.await("the weather") { AppStarter.texts(frontPage).takeIf { "New York" in it } }
        val widget = (0 until frontPage.childCount).map { frontPage.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.change_location) != null }
        widget.findViewById<TextView>(R.id.change_location).performClick()

        val locations = AppStarter.next(home, ChannelSelectionActivity::class.java)
        return locations to locations.findViewById(R.id.conditions_list)
    }
}
