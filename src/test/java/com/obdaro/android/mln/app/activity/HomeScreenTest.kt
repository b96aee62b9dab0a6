package com.obdaro.android.mln.app.activity

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AppStarter
import standin.backend.BackendRule

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val server = BackendRule()

    @Test
    fun theFrontPageShowsTheCategoryTilesAndTheWeatherAndATileOpensItsCategory() {
        val home = AppStarter.startApp()
        val frontPage = home.findViewById<RecyclerView>(R.id.recycler)
        val shown = AppStarter.await("the weather") { AppStarter.texts(frontPage).takeIf { "New York" in it } }
        assertTrue(shown.toString(), shown.containsAll(listOf("News", "Weather", "Storm watch")))
        assertTrue("only categories of the front-page type are tiles: $shown", "Alerts" !in shown)
        assertTrue("tiles keep the categories' order: $shown", shown.indexOf("News") < shown.indexOf("Weather"))

        val newsTile = (0 until frontPage.childCount).map { frontPage.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.tile_title)?.text == "News" }
        newsTile.performClick()
        val category = AppStarter.next(home, ViewCategoryActivity::class.java)
        assertEquals("News", category.supportActionBar?.title)
    }

    @Test
    fun theHideWeatherWidgetSettingLeavesTheWidgetOff() {
        server.changeSettings { it.replace("\"settings\": {", "\"settings\": {\n  \"HIDE_WEATHER_WIDGET\": \"true\",") }
        val home = AppStarter.startApp()
        val frontPage = home.findViewById<RecyclerView>(R.id.recycler)
        AppStarter.await("the tiles and the live alert") { AppStarter.texts(frontPage).takeIf { "Storm watch" in it && "News" in it } }
        AppStarter.settle()
        assertTrue(AppStarter.texts(frontPage).toString(), "New York" !in AppStarter.texts(frontPage))
    }
}
