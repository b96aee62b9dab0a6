/*
 * Drives the app end to end under Robolectric against the backend that BackendRule serves. The
 * test starts the home screen, opens the "news" category and scrolls until the gallery tease
 * appears, then follows its click into GalleryActivity and from there into ImageViewerActivity.
 * Content arrives asynchronously, so each step waits through AppStarter.await. Each screen is
 * taken with AppStarter.next from the activity that started it, so the steps must run in this
 * order.
 */
package com.obdaro.android.mln.app.ui.stream.gallery

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.gallery.activities.GalleryActivity
import com.obdaro.android.mln.app.ui.stream.gallery.activities.ImageViewerActivity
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
class GalleryTest {
    @get:Rule
    val server = BackendRule()

    @Test
    fun aGalleryTeaseListsTheImagesAndTheSecondOpensInTheViewerAndShares() {
        val home = AppStarter.startApp()
        val (category, stream) = AppStarter.openCategory(home, "news")
        // While the tease isn't bound, the block scrolls down 200 pixels and yields null, so each
        // retry of await looks further down the list; `null.also` keeps the result null while
        // still running the scroll.
        AppStarter.await("the gallery tease") { AppStarter.itemShowing(stream, "Parade in pictures") ?: null.also { stream.scrollBy(0, 200) } }.performClick()

        val gallery = AppStarter.next(category, GalleryActivity::class.java)
        val cells = AppStarter.await("the gallery") { gallery.findViewById<View>(R.id.gallery_stream_fragment)?.let { AppStarter.firstOf(it, RecyclerView::class.java) } }
        // The wait is for "Marching band" itself, so the ordering check below sees both captions
        // rather than a partly bound list.
        val shown = AppStarter.await("the images") { AppStarter.texts(cells).takeIf { "Marching band" in it } }
        // a caption shows the description, or the title when there is none
        assertTrue(shown.toString(), shown.indexOf("Floats on Main Street") in 0 until shown.indexOf("Marching band"))

        // The click goes to the row's image view, which is the view expected to open the viewer.
        AppStarter.itemShowing(cells, "Marching band")!!.findViewById<View>(R.id.image).performClick()
        val viewer = AppStarter.next(gallery, ImageViewerActivity::class.java)
        assertEquals("Marching band", viewer.findViewById<TextView>(R.id.image_title).text.toString())

        viewer.findViewById<View>(R.id.share).performClick()
        val chooser = shadowOf(viewer).nextStartedActivity
        // The started intent may be a chooser that wraps the share intent in EXTRA_INTENT; falling
        // back to the intent itself covers a direct share.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: chooser
        // orEmpty turns a missing EXTRA_TEXT into an empty string, so the test fails as an
        // assertion that prints the extras instead of throwing.
        assertTrue(share.extras.toString(), share.getStringExtra(Intent.EXTRA_TEXT).orEmpty().contains("g2"))
    }
}
