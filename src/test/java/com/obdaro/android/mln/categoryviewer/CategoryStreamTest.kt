package com.obdaro.android.mln.categoryviewer

import android.content.Intent
import android.support.design.widget.TabLayout
import android.view.View
import com.obdaro.android.mln.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AppStarter
import standin.backend.BackendRule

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
        assertEquals(listOf("Local", "Photos", "Videos", "Radio"), names.take(4))

        val shown = AppStarter.await("the local stories") { AppStarter.texts(stream).takeIf { "Council approves new park" in it } }
        assertTrue(shown.toString(), "Storm closes schools" in shown)
    }

    @Test
    fun shareOnATeaseStartsAChooserWithItsShareUrl() {
        val home = AppStarter.startApp()
        val (category, stream) = AppStarter.openCategory(home, "news")
        val tease = AppStarter.await("the park tease") { AppStarter.itemShowing(stream, "Council approves new park") }
        tease.findViewById<View>(R.id.share).performClick()
        val chooser = shadowOf(category).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        assertTrue(text, text.contains("a1"))
    }
}
