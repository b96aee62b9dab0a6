/*
 * Drives the article reader end to end under Robolectric: a tease clicked in a category stream, or
 * an ArticleStreamActivity built straight from an MlnNavUri, opens pages whose WebView is checked
 * for the HTML it was given. The tests act as the page's own script by calling the WebView
 * client's shouldOverrideUrlLoading with mlnsignal: URLs, which is how ready and navigate signals
 * reach the app. Moving between pages is done by swipeUp, which feeds raw touch events to the
 * RecyclerView and then idles the main looper. The third test adds a recorder to the MLNSession
 * before opening the reader, so the events raised by reading are captured.
 */
package com.obdaro.android.mln.articles.web

import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.webkit.WebView
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.article.HybridArticleViewHolder
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.events.BaseEventRecorder
import com.obdaro.android.mln.session.events.Event
import com.obdaro.android.mln.session.events.view.ArticleScrollEvent
import com.obdaro.android.mln.session.google.analytics.GoogleAnalyticsEvent
import com.google.common.base.Optional
import com.obdaro.mlndata.content.uri.MlnNavUri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AppStarter
import standin.backend.BackendRule
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ArticleReaderTest {
    @get:Rule
    val server = BackendRule()

    @Test
    fun aTeaseOpensItsArticleWithTheBodyInTheTemplate() {
        val home = AppStarter.startApp()
        val (category, stream) = AppStarter.openCategory(home, "news")
        // The blocks passed to await give null until their condition holds, through ?.let, takeIf
        // or takeUnless, and the value they finally give is what the test goes on with.
        val tease = AppStarter.await("the park tease") { AppStarter.itemShowing(stream, "Council approves new park") }
        tease.performClick()

        // The click started a new activity from the category screen, and next picks it up as an
        // ArticleStreamActivity.
        val reader = AppStarter.next(category, ArticleStreamActivity::class.java)
        val pages = reader.findViewById<RecyclerView>(R.id.recycler_view)
        val page = AppStarter.await("the article page") {
            AppStarter.itemShowing(pages, "Council approves new park")?.let { pages.getChildViewHolder(it) as HybridArticleViewHolder }
        }
        // The action bar subtitle names the article on screen; the last step of this test relies
        // on it to tell that paging happened.
        assertEquals("Council approves new park", reader.supportActionBar?.subtitle)

        val web = page.itemView.findViewById<WebView>(R.id.web_view)
        // lastLoadDataWithBaseURL stays null until the page has handed its HTML to the WebView, so
        // awaiting it also waits for the load.
        val loaded = AppStarter.await("the article body") { shadowOf(web).lastLoadDataWithBaseURL }
        assertTrue(loaded.data, "<p>The city council approved the park.</p>" in loaded.data)
        // The marker shows that the body sits inside the template that later sends the ready
        // signal.
        assertTrue("the template wraps the body: ${loaded.data}", "mlnsignal:ready" in loaded.data)

        // the page, once loaded, signals that it is ready; the article body is then shown
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "mlnsignal:ready")
        AppStarter.await("the body shown") { page.itemView.findViewById<View>(R.id.scroll_proxy).takeIf { it.visibility == View.VISIBLE } }

        // a link in the HTML opens its screen
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "mlnsignal:navigate?url=mln%3A%2F%2Flocal%2Fnav%2Fnews")
        // The next activity started from the reader shows where the signalled link led.
        assertEquals(ViewCategoryActivity::class.java.name, shadowOf(reader).nextStartedActivity.component?.className)

        // a larger font from the menu enlarges the article's text
        val title = page.itemView.findViewById<TextView>(R.id.title_view)
        // Both sizes are taken before the change so that the assertions below have something to
        // compare against.
        val (titleSize, webSize) = title.textSize to web.settings.defaultFontSize
        shadowOf(reader).clickMenuItem(R.id.changeFontSize)
        // The menu item shows its choices as an AlertDialog inside a DialogFragment tagged
        // "dialog"; the safe casts give null until it is showing.
        val dialog = AppStarter.await("the font sizes") {
            (reader.supportFragmentManager.findFragmentByTag("dialog") as? DialogFragment)?.dialog as? AlertDialog
        }
        assertEquals("every size index is offered", 5, dialog.listView.adapter.count)
        // Position 4 is the last of the five entries; no item view is passed, and both sizes are
        // expected to grow from the ones saved above.
        dialog.listView.performItemClick(null, 4, 4)
        assertTrue("${title.textSize} > $titleSize", title.textSize > titleSize)
        assertTrue("${web.settings.defaultFontSize} > $webSize", web.settings.defaultFontSize > webSize)

        // once loaded, swiping up through the article pages to the next one of the feed (newest first)
        AppStarter.await("the article loaded") { page.takeUnless { it.shouldPreventScrollingDown } }
        // Each retry swipes again, so several swipes may be needed; the loop ends once the
        // subtitle names the second article.
        AppStarter.await("the next article") {
            swipeUp(pages)
            reader.supportActionBar?.subtitle?.takeIf { it == "Radio: morning show" }
        }
    }

    @Test
    fun anArticleWithoutHtmlShowsItsNativeBody() {
        val home = AppStarter.startApp()
        // The reader is built straight from an intent for guid a3, without going through the
        // category screen.
        val reader = Robolectric.buildActivity(ArticleStreamActivity::class.java,
                ArticleStreamActivity.newIntent(home, MlnNavUri("news", "local", "a3"))).setup().get()
        val pages = reader.findViewById<RecyclerView>(R.id.recycler_view)
        val page = AppStarter.await("the radio article") { AppStarter.itemShowing(pages, "Radio: morning show") }
        // The native body must be among the page's texts, and the failure message lists all of
        // them.
        assertTrue(AppStarter.texts(page).toString(), AppStarter.texts(page).any { "Morning show, live from six." in it })
        // scroll_proxy, which a ready web body makes visible in the first test, stays GONE when
        // the body is native.
        assertEquals(View.GONE, page.findViewById<View>(R.id.scroll_proxy).visibility)
    }

    @Test
    fun readingArticlesRecordsTheirEventsThroughTheSession() {
        val home = AppStarter.startApp()
        // A copy-on-write list lets labels iterate over a snapshot, even if the recorder adds an
        // event in the meantime.
        val events = CopyOnWriteArrayList<Any>()
        // The recorder is added before the reader is built, so the activity's resume and its first
        // Article View are both caught.
        MLNSession.getExistingInstance(home).addRecorder(object : BaseEventRecorder() {
            override fun onEvent(event: Event) { events.add(event) }
            override fun onActivityResumed(activity: android.app.Activity) { events.add(activity) }
        })
        // labels gives the eventLabel of each GoogleAnalyticsEvent with the given eventAction, in
        // the order they were recorded.
        fun labels(action: String) = events.filterIsInstance<GoogleAnalyticsEvent>().filter { it.eventAction == action }.map { it.eventLabel }
        val reader = Robolectric.buildActivity(ArticleStreamActivity::class.java, ArticleStreamActivity.newIntent(home, MlnNavUri("news", "local", "a1"))).setup().get()
        // onActivityResumed stores the activity itself in the same list as the events.
        assertTrue("the session's recorders hear the activities", reader in events)
        AppStarter.await("the article's event") { labels("Article View").takeIf { "News/Local/Council approves new park" in it } }

        // paging to the next article records it, the set's opening stays one
        val pages = reader.findViewById<RecyclerView>(R.id.recycler_view)
        /** the page showing [title], its web body signalled ready */
        fun readyPage(title: String) = AppStarter.await("the page of $title") { AppStarter.itemShowing(pages, title) }.also {
            // Sends the ready signal on the page's WebView, as the page's script would; also
            // leaves the returned item view unchanged.
            val web = it.findViewById<WebView>(R.id.web_view)
            shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "mlnsignal:ready")
        }
        val page = pages.getChildViewHolder(readyPage("Council approves new park")) as HybridArticleViewHolder
        AppStarter.await("the article loaded") { page.takeUnless { it.shouldPreventScrollingDown } }
        // Swipes repeat until the second article's Article View is recorded under News/Local.
        AppStarter.await("the next article's event") { swipeUp(pages); labels("Article View").takeIf { "News/Local/Radio: morning show" in it } }
        // Paging adds an Article View but no second Article Set Open, so the list holds one label.
        assertEquals(listOf("News/Local"), labels("Article Set Open"))

        // a related article's click, which first records how many articles were paged through
        val next = readyPage("Radio: morning show")
        // isShown needs the view and all its ancestors to be visible, so this waits until the
        // related block is actually displayed.
        val related = AppStarter.await("a related article") { next.findViewById<View>(R.id.related_1).takeIf { it.isShown } }
        related.performClick()
        // The expected label joins "Local/" with the first text found in the clicked related view.
        assertEquals(listOf("Local/" + AppStarter.texts(related).first()), labels("Related Article Click"))
        // The value 2 counts the park and radio articles seen before the click, and exactly one
        // such event is expected.
        assertEquals(listOf(Optional.of(2L)), events.filterIsInstance<ArticleScrollEvent>().map { it.eventValue })
    }

    /** a finger dragged from low to high on the list, then lifted */
    private fun swipeUp(list: View) {
        val x = list.width / 2f
        val start = SystemClock.uptimeMillis()
        // Step n goes out n × 16 ms after the down event, at height × (0.9 − 0.07n): step 0 is at
        // 90% of the height and step 10 at 20% after 160 ms, a quick upward drag. Each event is
        // recycled once it has been dispatched.
        fun touch(action: Int, step: Int) = MotionEvent.obtain(start, start + step * 16L, action, x, list.height * (0.9f - step * 0.07f), 0)
                .also { list.dispatchTouchEvent(it); it.recycle() }
        touch(MotionEvent.ACTION_DOWN, 0)
        (1..10).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, 10)
        // Advances the main looper by a second of its clock so that whatever the gesture posted
        // runs before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
