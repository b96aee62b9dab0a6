package com.obdaro.android.mln.application.loading

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.HomeScreenActivity
import com.obdaro.android.mln.app.onboarding.OnboardingActivity
import com.obdaro.android.mln.application.MobileLocalNews
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendRule

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val server = BackendRule()

    private fun <T> await(what: String, poll: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            poll()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theLauncherLoadsTheAppThenShowsTheFrontPageAndTheFirstRunOnboarding() {
        val launcher = Robolectric.buildActivity(HomeScreenActivity::class.java).setup().get()
        val loadingIntent = shadowOf(launcher).nextStartedActivity
        assertEquals(AppLoadingActivity::class.java.name, loadingIntent.component?.className)
        assertTrue("the unloaded home screen makes way for the loading screen", launcher.isFinishing)

        val loading = Robolectric.buildActivity(AppLoadingActivity::class.java, loadingIntent).setup().get()
        val homeIntent: Intent = await("the app to load") { shadowOf(loading).nextStartedActivity }
        assertEquals(HomeScreenActivity::class.java.name, homeIntent.component?.className)
        assertEquals(Activity.RESULT_OK, shadowOf(loading).resultCode)
        assertTrue(MobileLocalNews.isLoadingComplete())

        val home = Robolectric.buildActivity(HomeScreenActivity::class.java, homeIntent).setup().get()
        assertEquals(OnboardingActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        val frontPage = home.findViewById<RecyclerView>(R.id.recycler)
        val shown = await("the front page") {
            frontPage.measure(1080, 4000); frontPage.layout(0, 0, 1080, 4000)
            texts(frontPage).takeIf { it.contains("News") }
        }
        assertTrue(shown.toString(), shown.contains("Weather"))
    }
}
