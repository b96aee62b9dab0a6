/*
 * Covers app start. The launcher hands over to AppLoadingActivity, which loads the app and then
 * starts the home screen, shows an update prompt, shows a failure dialog with retry, or opens the
 * screen a router link asked for. The tests follow started activities with AppStarter.next or by
 * draining the shadow's started intents. BackendRule's backend can be given extra files, or
 * replaced through the OkNetwork backend system property. MobileLocalNews.isLoadingComplete is
 * global state, so it is read only after the step that should set it.
 */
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
        // A home screen launched before the app has loaded finishes at once.
        assertTrue("the unloaded home screen makes way for the loading screen", launcher.isFinishing)
        val loading = AppStarter.next(launcher, AppLoadingActivity::class.java)
        val home = AppStarter.next(loading, HomeScreenActivity::class.java)
        assertTrue(MobileLocalNews.isLoadingComplete())
        // On a first run the loaded home screen is expected to start onboarding, read here as its
        // next started intent.
        assertEquals(OnboardingActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)

        val frontPage = home.findViewById<RecyclerView>(R.id.recycler)
        // Waiting for "News" means the list is bound, so "Weather" must already be in the same
        // snapshot.
        val shown = AppStarter.await("the front page") { AppStarter.texts(frontPage).takeIf { "News" in it } }
        assertTrue(shown.toString(), "Weather" in shown)
    }

    /** the loading screen, loaded, with the prompt for a newer version than the app's */
    private fun updatePrompt(): Pair<AppLoadingActivity, android.app.AlertDialog> {
        // The update file is served before the launcher is built, so the loading step finds it.
        server.backend.serve("/content-api.example/3034/update.json", """[{"marketId": "1", "latestVersion": "4.33.0"}]""".toByteArray())
        val launcher = Robolectric.buildActivity(HomeScreenActivity::class.java).setup().get()
        val loading = AppStarter.next(launcher, AppLoadingActivity::class.java)
        val prompt = AppStarter.await("the update prompt") { org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
        // Loading finishes while the prompt is still showing; settle then runs the remaining work,
        // so any screen started too early would appear in the check below.
        AppStarter.await("loading to complete") { MobileLocalNews.isLoadingComplete().takeIf { it } }
        AppStarter.settle()
        assertTrue("Update available" in AppStarter.collect(prompt.window!!.decorView))
        // started drains the shadow's intents, taking each until none is left and naming it by its
        // component class or, if it has none, by its data URI. This check therefore also clears
        // the queue, and the later calls see only what the buttons start.
        assertEquals("no screen until the user chooses", listOf<String>(), started(loading))
        return loading to prompt
    }

    /** what [from] and the screens before it have started since the last look */
    private fun started(from: android.app.Activity) = generateSequence { shadowOf(from).nextStartedActivity }
            .map { it.component?.className ?: it.dataString }.toList()

    @Test
    fun ignoringTheUpdatePromptStartsOneHomeScreen() {
        val (loading, prompt) = updatePrompt()
        // The negative button ignores the update: exactly one home screen starts and the loading
        // screen finishes.
        prompt.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        AppStarter.settle()
        assertEquals(listOf(HomeScreenActivity::class.java.name), started(loading))
        assertTrue(loading.isFinishing)
    }

    @Test
    fun updateOpensTheStorePageAndFinishes() {
        val (loading, prompt) = updatePrompt()
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        AppStarter.settle()
        // The store page is opened through a data URI with no component, which is why started
        // falls back to dataString.
        assertEquals(listOf("https://play.google.com/store/apps/details?id=com.belo.id3034"), started(loading))
        assertTrue(loading.isFinishing)
    }

    @Test
    fun withTheBackendDownTheLoadingScreenShowsItsErrorAndRetryLoadsOnceItIsBack() {
        // A backend that is started and then stopped leaves a URL with nothing listening, so
        // loading fails once the property points at it.
        val down = standin.backend.Backend.start(java.io.File("stubs/data"))
        System.setProperty(com.obdaro.mlndata.network.OkNetwork.BACKEND_PROPERTY, down.url())
        down.stop()
        val launcher = Robolectric.buildActivity(HomeScreenActivity::class.java).setup().get()
        val loading = AppStarter.next(launcher, AppLoadingActivity::class.java)
        val dialog = AppStarter.await("the error dialog") {
            org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        }
        assertEquals(listOf("The app couldn't load.", "Retry"), AppStarter.collect(dialog.window!!.decorView))
        // A long press on the debug frame reveals the debug text and adds a Report button beside
        // Retry.
        dialog.findViewById<android.view.View>(R.id.debug_frame).performLongClick()
        assertTrue(dialog.findViewById<android.widget.TextView>(R.id.debug_text).text.contains("startAppInitialization"))
        assertTrue(AppStarter.collect(dialog.window!!.decorView).containsAll(listOf("Retry", "Report")))

        // The property is pointed back at the rule's running backend before retrying, so the
        // second load succeeds.
        System.setProperty(com.obdaro.mlndata.network.OkNetwork.BACKEND_PROPERTY, server.backend.url())
        dialog.findViewById<android.view.View>(R.id.retry_button).performClick()
        AppStarter.next(loading, HomeScreenActivity::class.java)
        assertTrue(MobileLocalNews.isLoadingComplete())
    }

    @Test
    fun anMlnLinkSentToTheRouterOpensItsScreenAfterLoading() {
        val link = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("mln://local/nav/news"))
        val router = Robolectric.buildActivity(com.obdaro.android.mln.app.activity.RouterActivity::class.java, link).setup().get()
        // The router may start several intents; only the category intent is rebuilt as an
        // activity, because Robolectric does not launch started activities itself.
        val opened = generateSequence { shadowOf(router).nextStartedActivity }.toList()
        val categoryIntent = opened.first { it.component?.className == com.obdaro.android.mln.categoryviewer.ViewCategoryActivity::class.java.name }
        val category = Robolectric.buildActivity(com.obdaro.android.mln.categoryviewer.ViewCategoryActivity::class.java, categoryIntent).setup().get()
        // The category screen hands over to loading because the app has not loaded yet. Loading
        // then reopens the category, and its "News" title shows the link survived the detour.
        val loading = AppStarter.next(category, AppLoadingActivity::class.java)
        val reopened = AppStarter.next(loading, com.obdaro.android.mln.categoryviewer.ViewCategoryActivity::class.java)
        assertEquals("News", reopened.supportActionBar?.title)
    }
}
