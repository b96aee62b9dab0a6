package com.obdaro.android.mln.application.loading

import android.support.v7.widget.RecyclerView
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
import standin.AppStarter
import standin.backend.BackendRule

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val server = BackendRule()

    @Test
    fun theLauncherLoadsTheAppThenShowsTheFrontPageAndTheFirstRunOnboarding() {
        val launcher = Robolectric.buildActivity(HomeScreenActivity::class.java).setup().get()
        assertTrue("the unloaded home screen makes way for the loading screen", launcher.isFinishing)
        val loading = AppStarter.next(launcher, AppLoadingActivity::class.java)
        val home = AppStarter.next(loading, HomeScreenActivity::class.java)
        assertTrue(MobileLocalNews.isLoadingComplete())
        assertEquals(OnboardingActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)

        val frontPage = home.findViewById<RecyclerView>(R.id.recycler)
        val shown = AppStarter.await("the front page") { AppStarter.texts(frontPage).takeIf { "News" in it } }
        assertTrue(shown.toString(), "Weather" in shown)
    }
}
