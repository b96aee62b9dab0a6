/*
 * Walks the onboarding that the first start opens, and checks what it saves. The main test pages
 * through the ViewPager by tapping each page's next button and follows two topics on the topic
 * page. It then checks the push module's tracked weather channel and subscriptions, and that a
 * later home screen starts nothing. Two more tests use the location page's button, one with a
 * granted fine-location permission and a last known position, and one with the permission denied.
 * page returns the fragment that the pager's adapter holds for a position.
 */
package com.obdaro.android.mln.app.onboarding

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.content.pm.PackageManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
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
class OnboardingTest {
    @get:Rule
    val server = BackendRule()

    @Test
    fun theFirstStartWalksThroughOnboardingAndSavesTheLocationAndPushChoice() {
        // onboardingSeen false makes the start behave as a first start, so home is expected to
        // launch OnboardingActivity.
        val home = AppStarter.startApp(onboardingSeen = false)
        val onboarding = AppStarter.next(home, OnboardingActivity::class.java)
        var steps = 0
        // The count caps the walk at five pages, so a page whose next button never advances ends
        // the loop instead of hanging the test.
        while (!onboarding.isFinishing && steps++ < 5) {
            val pager = onboarding.findViewById<android.support.v4.view.ViewPager>(R.id.onboarding_frame)
            val page = pager.currentItem
            val fragment = page(pager, page)
            val next = AppStarter.await("an onboarding page") { fragment.view?.findViewById<View>(R.id.next_button) }
            // Only the topic page has follow switches; on other pages the test just taps next.
            if (fragment is OnboardingTopicSelectionFragment) {
                // both topics are followed
                val topics = AppStarter.await("the topics") { AppStarter.firstOf(fragment.view!!, RecyclerView::class.java) }
                for (topic in listOf("Schools", "Traffic")) {
                    AppStarter.await(topic) { AppStarter.itemShowing(topics, topic) }.findViewById<SwitchCompat>(R.id.follow_switch).performClick()
                }
            }
            next.performClick()
            // Waiting for either a page change or finishing lets the last page's tap end the loop
            // through isFinishing.
            AppStarter.await("the next page") { Unit.takeIf { onboarding.isFinishing || pager.currentItem != page } }
        }
        assertTrue("onboarding ends", onboarding.isFinishing)
        val pushManager = MobileLocalNews.getPushModule().pushManager
        assertTrue(pushManager.isPushEnabled)
        assertTrue("the chosen weather location is kept", pushManager.weatherManager.isTrackingChannel("wx-nyc"))
        // Only subscribed topics are kept, in the order the topic manager lists them, so the
        // expected list also checks that ordering.
        assertEquals(listOf("t-schools", "t-traffic"), pushManager.topicManager.allSubscriptions.filter { it.isSubscribed }.map { it.channel.id })

        val again = org.robolectric.Robolectric.buildActivity(com.obdaro.android.mln.app.activity.HomeScreenActivity::class.java).setup().get()
        // A second HomeScreenActivity started after onboarding must launch nothing, which shows
        // the seen state was saved.
        assertTrue("onboarding shows once", org.robolectric.Shadows.shadowOf(again).nextStartedActivity == null)
    }

    @Test
    fun useMyLocationChoosesTheNearestPlaceAndKeepsIt() {
        val home = AppStarter.startApp(onboardingSeen = false)
        val onboarding = AppStarter.next(home, OnboardingActivity::class.java)
        // The permission and a last known GPS fix are set before the tap, so the location button
        // can read a position without asking the user.
        shadowOf(onboarding.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(onboarding.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.8; longitude = -89.6; time = 1 })
        val pager = onboarding.findViewById<android.support.v4.view.ViewPager>(R.id.onboarding_frame)
        val view = AppStarter.await("the location page") { page(pager, 0).view }
        view.findViewById<View>(R.id.location_button).performClick()
        // The page is expected to resolve that fix to Springfield, IL, through the backend's place
        // data.
        AppStarter.await("the place nearby") { view.findViewById<TextView>(R.id.location_name).text.takeIf { it == "Springfield, IL" } }

        // Calling continueOnboarding once per page advances through all pages without tapping any
        // buttons.
        repeat(pager.adapter!!.count) { onboarding.continueOnboarding() }
        assertTrue(MobileLocalNews.getPushModule().pushManager.weatherManager.isTrackingChannel("wx-spr"))
    }

    @Test
    fun aDeniedLocationKeepsTheDefaultPlaceAndOnboardingGoesOn() {
        val home = AppStarter.startApp(onboardingSeen = false)
        val onboarding = AppStarter.next(home, OnboardingActivity::class.java)
        val pager = onboarding.findViewById<android.support.v4.view.ViewPager>(R.id.onboarding_frame)
        val view = AppStarter.await("the location page") { page(pager, 0).view }
        view.findViewById<View>(R.id.location_button).performClick()
        // The tap must have asked for fine location; the request's own code and list are then
        // answered, with every permission denied.
        val asked = shadowOf(onboarding).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        onboarding.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })

        val place = view.findViewById<TextView>(R.id.location_name).text.toString()
        // With the permission denied, the page keeps its default place, and the next tap must
        // still move the pager to page 1.
        assertTrue(place, place.startsWith("New York"))
        view.findViewById<View>(R.id.next_button).performClick()
        assertEquals(1, pager.currentItem)
    }

    /**
     * FragmentPagerAdapter.instantiateItem returns the fragment already added for that position,
     * or creates it if none exists yet.
     */
    private fun page(pager: android.support.v4.view.ViewPager, position: Int) =
            (pager.adapter as android.support.v4.app.FragmentPagerAdapter).instantiateItem(pager, position) as android.support.v4.app.Fragment
}
