package com.obdaro.android.mln.app.activity

import android.support.v7.widget.RecyclerView
import android.widget.TextView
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
        val home = AppStarter.startApp()
        val frontPage = home.findViewById<RecyclerView>(R.id.recycler)
        AppStarter.await("the weather") { AppStarter.texts(frontPage).takeIf { "New York" in it } }
        val widget = (0 until frontPage.childCount).map { frontPage.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.change_location) != null }
        widget.findViewById<TextView>(R.id.change_location).performClick()

        val locations = AppStarter.next(home, ChannelSelectionActivity::class.java)
        val list = locations.findViewById<RecyclerView>(R.id.conditions_list)
        val shown = AppStarter.await("the locations") { AppStarter.texts(list).takeIf { it.any { t -> t.startsWith("New York") } } }
        assertTrue(shown.toString(), shown.any { it.startsWith(locations.getString(R.string.wsf_current_location).toUpperCase()) })
    }
}
