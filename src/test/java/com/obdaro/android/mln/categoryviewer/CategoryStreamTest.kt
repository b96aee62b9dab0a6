/*
 * Opens the news category of the started app and checks its tabs, the stories and stream ad in the
 * stream, reloading after the served feed changes, the empty view, the notification stream reached
 * from the bell, and sharing a tease. Tests change what the rule's backend serves for a path
 * through serve, and read the paths it was asked for through requested, so served data can be
 * altered before or during a test.
 */
package com.obdaro.android.mln.categoryviewer

import android.content.Intent
import android.support.design.widget.TabLayout
import android.view.View
import com.obdaro.android.mln.R
import com.obdaro.android.mln.views.LiquidTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AppStarter
import standin.backend.BackendRule
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CategoryStreamTest {
    @get:Rule
    val server = BackendRule()

    @Test
    fun aCategoryShowsItsSubcategoriesAndTheStreamOfTheFirst() {
        val home = AppStarter.startApp()
        val (category, stream) = AppStarter.openCategory(home, "news")
        val tabs = category.findViewById<TabLayout>(R.id.tabs)
        val names = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        // take(4) checks the first four tabs in order and leaves any further tabs free.
        assertEquals(listOf("Local", "Photos", "Videos", "Radio"), names.take(4))

        // the stream ad takes the category's first placement, after the two stories on the screen
        AppStarter.await("the stream ad's request") { server.backend.requested().firstOrNull { "/mln/request?type=2&" in it } }
        // Settling after the ad request lets the stream lay out both the stories and the ad before
        // its texts are read.
        AppStarter.settle()
        val shown = AppStarter.texts(stream)
        assertTrue(shown.toString(), "Council approves new park" in shown && "Storm closes schools" in shown)
        val ad = AppStarter.await("the stream ad") { AppStarter.itemShowing(stream, "Fresh bread every morning") }
        // Adapter position 2 comes right after positions 0 and 1, the two stories.
        assertEquals(2, stream.getChildAdapterPosition(ad))
    }

    @Test
    fun pullToRefreshReloadsTheFeed() {
        val home = AppStarter.startApp()
        val (category, stream) = AppStarter.openCategory(home, "news")
        AppStarter.await("the local stories") { AppStarter.texts(stream).takeIf { "Council approves new park" in it } }
        val path = "/content-api.example/3034/feeds/local.json"
        // The served file is read from stubs/data followed by the same path, its title is edited,
        // and the result is served in its place, so only a reload can show the new title.
        server.backend.serve(path, File("stubs/data$path").readText().replace("Council approves new park", "Council delays new park").toByteArray())

        // onRefresh is called directly on the category's first MixedStreamFragment, just as a pull
        // would trigger it.
        category.supportFragmentManager.fragments.filterIsInstance<MixedStreamFragment>().first().onRefresh()
        AppStarter.await("the reloaded story") { AppStarter.texts(stream).takeIf { "Council delays new park" in it } }
    }

    @Test
    fun anEmptyFeedShowsTheEmptyView() {
        // This is served before the app starts, so the very first load of the local feed gets no
        // items.
        server.backend.serve("/content-api.example/3034/feeds/local.json", """{"version": "1", "items": []}""".toByteArray())
        val home = AppStarter.startApp()
        val (_, stream) = AppStarter.openCategory(home, "news")
        // The feed request is awaited and then settled, so the empty result has been shown before
        // the checks run.
        AppStarter.await("the local feed") { server.backend.requested().firstOrNull { "feeds/local.json" in it } }
        AppStarter.settle()
        assertEquals(View.GONE, stream.visibility)
        // The empty message is looked for in the list's parent, since the list itself is gone.
        assertTrue("Nothing here yet" in AppStarter.collect(stream.parent as View))
    }

    @Test
    fun theBellOpensTheNotificationStreamWithThePastAlerts() {
        val home = AppStarter.startApp()
        AppStarter.settle()
        shadowOf(home).clickMenuItem(R.id.menu_notification_id)
        val alerts = AppStarter.next(home, ViewCategoryActivity::class.java)
        val stream = AppStarter.await("the notification stream") {
            alerts.supportFragmentManager.fragments.filterIsInstance<NotificationStreamFragment>().firstOrNull()?.refreshableView
        }
        // Titles are read from each child's title view; await repeats until at least one is found,
        // and the result must be the two alerts in this order.
        val titles = AppStarter.await("the alerts") {
            AppStarter.texts(stream)
            (0 until stream.childCount).mapNotNull { stream.getChildAt(it).findViewById<LiquidTextView>(R.id.title)?.text?.toString() }.takeIf { it.isNotEmpty() }
        }
        assertEquals(listOf("Road closed on Main Street", "Water main repaired"), titles)
    }

    @Test
    fun shareOnATeaseStartsAChooserWithItsShareUrl() {
        val home = AppStarter.startApp()
        val (category, stream) = AppStarter.openCategory(home, "news")
        val tease = AppStarter.await("the park tease") { AppStarter.itemShowing(stream, "Council approves new park") }
        tease.findViewById<View>(R.id.share).performClick()
        val chooser = shadowOf(category).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the share intent in EXTRA_INTENT; orEmpty turns a missing text into
        // "" so that the assertion fails with a message instead of throwing.
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        // a1 is the guid that the article tests open as the park story.
        assertTrue(text, text.contains("a1"))
    }
}
