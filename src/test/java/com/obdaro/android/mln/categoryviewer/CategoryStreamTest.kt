package com.obdaro.android.mln.categoryviewer

import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.uri.MlnNavUri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.AppStarter
import standin.backend.BackendRule

@RunWith(RobolectricTestRunner::class)
class CategoryStreamTest {
    @get:Rule
    val server = BackendRule()

    @Test
    fun aCategoryShowsItsSubcategoriesAndTheStreamOfTheFirst() {
        val home = AppStarter.startApp()
        val category = Robolectric.buildActivity(ViewCategoryActivity::class.java,
                MlnUriIntents.forCategory(home, MlnNavUri("news"))).setup().get()
        val tabs = category.findViewById<TabLayout>(R.id.tabs)
        val names = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        assertEquals(listOf("Local", "Photos", "Videos", "Radio"), names.take(4))

        val stream = AppAwait.list(category)
        val shown = AppStarter.await("the local stories") { AppStarter.texts(stream).takeIf { "Council approves new park" in it } }
        assertTrue(shown.toString(), "Storm closes schools" in shown)
    }

    private object AppAwait {
        fun list(activity: ViewCategoryActivity): RecyclerView = AppStarter.await("the stream") {
            activity.supportFragmentManager.fragments.filterIsInstance<MixedStreamFragment>().firstOrNull()?.refreshableView
        }
    }
}
