/*
 * Runs the home screen end to end under Robolectric against the backend that BackendRule serves,
 * and checks the texts of the front page's RecyclerView. Each test adds its settings to server
 * before AppStarter.startApp. It then waits for a marker text that shows the page has loaded and
 * asserts which items appear and in what order. Two tests go on to tap an item and check the
 * activity it starts.
 */
package com.obdaro.android.mln.app.activity

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.articles.web.ArticleStreamActivity
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AppStarter
import standin.backend.BackendRule

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /**
     * The get target puts the annotation on the property's public getter, which is where JUnit
     * looks for the rule.
     */
    @get:Rule
    val server = BackendRule()

    @Test
    fun theFrontPageShowsTheCategoryTilesAndTheWeatherAndATileOpensItsCategory() {
        val home = AppStarter.startApp()
        val frontPage = home.findViewById<RecyclerView>(R.id.recycler)
        // takeIf makes the block yield null until "New York", the weather widget's place, is among
        // the texts, so the returned list is one taken after the weather has loaded.
        val shown = AppStarter.await("the weather") { AppStarter.texts(frontPage).takeIf { "New York" in it } }
        assertTrue(shown.toString(), shown.containsAll(listOf("News", "Weather", "Storm watch")))
        assertTrue("only categories of the front-page type are tiles: $shown", "Alerts" !in shown)
        assertTrue("tiles keep the categories' order: $shown", shown.indexOf("News") < shown.indexOf("Weather"))

        // Only the RecyclerView's attached children are searched, and first throws if no laid-out
        // child has a tile_title of "News".
        val newsTile = (0 until frontPage.childCount).map { frontPage.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.tile_title)?.text == "News" }
        newsTile.performClick()
        // The click must have started a ViewCategoryActivity from home, and that activity's action
        // bar title carries the tapped category's name.
        val category = AppStarter.next(home, ViewCategoryActivity::class.java)
        assertEquals("News", category.supportActionBar?.title)
    }

    @Test
    fun theHideWeatherWidgetSettingLeavesTheWidgetOff() {
        // The setting is added before the app starts, the same order every test in this class
        // keeps.
        server.addSetting("HIDE_WEATHER_WIDGET", "true")
        val home = AppStarter.startApp()
        val frontPage = home.findViewById<RecyclerView>(R.id.recycler)
        // Waiting for the tiles and the alert, and not for the weather, gives the page a loaded
        // state in which the widget's absence can be checked.
        AppStarter.await("the tiles and the live alert") { AppStarter.texts(frontPage).takeIf { "Storm watch" in it && "News" in it } }
        // Pending work is let finish first, so that an absence checked before the widget could
        // load would not pass by default.
        AppStarter.settle()
        assertTrue(AppStarter.texts(frontPage).toString(), "New York" !in AppStarter.texts(frontPage))
    }

    @Test
    fun theFeaturedStyleLeadsWithTheFirstCategorysStoriesAndAStoryOpensItsArticle() {
        server.addSetting("FRONT_PAGE_STYLE", "featured_stories")
        val home = AppStarter.startApp()
        val frontPage = home.findViewById<RecyclerView>(R.id.recycler)
        // Both a featured story and the weather must be present before the order checks, or the
        // indexOf calls below could return -1.
        val shown = AppStarter.await("the featured stories") { AppStarter.texts(frontPage).takeIf { "Council approves new park" in it && "New York" in it } }
        // the newest story with an image heads the section, the others are listed under it
        assertTrue(shown.toString(), shown.indexOf("Storm closes schools") < shown.indexOf("Council approves new park"))
        // the featured section, the next category's tile, the front-page ad and then the weather
        val order = listOf("More from Local", "Weather", "AD", "New York")
        // filter keeps only the four markers in their shown order, so other texts between them do
        // not matter; for example, [Storm closes schools, More from Local, Weather, AD, New York]
        // filters to exactly the expected list.
        assertEquals(shown.toString(), order, shown.filter { it in order })
        assertFalse("the first category is featured, not a tile: $shown", "News" in shown)

        // itemShowing returns the row whose texts include the given one, or null; the !! fails the
        // test right here if the featured section is not shown.
        val stories = AppStarter.itemShowing(frontPage, "More from Local")!!.findViewById<ViewGroup>(R.id.article_list)
        (0 until stories.childCount).map { stories.getChildAt(it) }
                .first { "Council approves new park" in AppStarter.collect(it) }.performClick()
        // the article opens over its category
        val reader = AppStarter.next(home, ArticleStreamActivity::class.java)
        // The category activity is taken after the reader, matching the two activities the single
        // story tap starts.
        AppStarter.next(home, ViewCategoryActivity::class.java)
        // The subtitle is set once the article has loaded, so the test waits for it rather than
        // reading it at once.
        AppStarter.await("the article") { reader.supportActionBar?.subtitle?.takeIf { it == "Council approves new park" } }
    }

    @Test
    fun aFeedThatFailsToLoadLeavesTheRestOfThePageUp() {
        server.addSetting("FRONT_PAGE_STYLE", "featured_stories")
        // Serving a body that is not a feed at the local feed's path makes that one section's load
        // fail, while every other request is answered as usual.
        server.backend.serve("/content-api.example/3034/feeds/local.json", "not a feed".toByteArray())
        val home = AppStarter.startApp()
        val frontPage = home.findViewById<RecyclerView>(R.id.recycler)
        AppStarter.await("the weather") { AppStarter.texts(frontPage).takeIf { "New York" in it } }
        // Settling after the weather appears lets the failed load be handled before the texts are
        // read.
        AppStarter.settle()
        val shown = AppStarter.texts(frontPage)
        // the section keeps its own name and description, without stories
        assertTrue(shown.toString(), shown.containsAll(listOf("Local", "Local stories", "More from Local", "Weather", "New York", "Storm watch")))
        assertFalse(shown.toString(), "Council approves new park" in shown)
    }
}
