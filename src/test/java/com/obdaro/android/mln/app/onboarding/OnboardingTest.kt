package com.obdaro.android.mln.app.onboarding

import android.view.View
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AppStarter
import standin.backend.BackendRule

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule
    val server = BackendRule()

    @Test
    fun theFirstStartWalksThroughOnboardingAndSavesTheLocationAndPushChoice() {
        val home = AppStarter.startApp(onboardingSeen = false)
        val onboarding = AppStarter.next(home, OnboardingActivity::class.java)
        var steps = 0
        while (!onboarding.isFinishing && steps++ < 5) {
            val pager = onboarding.findViewById<android.support.v4.view.ViewPager>(R.id.onboarding_frame)
            val page = pager.currentItem
            val next = AppStarter.await("an onboarding page") {
                (pager.adapter as android.support.v4.app.FragmentPagerAdapter).instantiateItem(pager, page)
                        .let { (it as android.support.v4.app.Fragment).view?.findViewById<View>(R.id.next_button) }
            }
            next.performClick()
            AppStarter.await("the next page") { Unit.takeIf { onboarding.isFinishing || pager.currentItem != page } }
        }
        assertTrue("onboarding ends", onboarding.isFinishing)
        val pushManager = MobileLocalNews.getPushModule().pushManager
        assertTrue(pushManager.isPushEnabled)
        assertTrue("the chosen weather location is kept", pushManager.weatherManager.isTrackingChannel("wx-nyc"))

        val again = org.robolectric.Robolectric.buildActivity(com.obdaro.android.mln.app.activity.HomeScreenActivity::class.java).setup().get()
        assertTrue("onboarding shows once", org.robolectric.Shadows.shadowOf(again).nextStartedActivity == null)
    }
}
