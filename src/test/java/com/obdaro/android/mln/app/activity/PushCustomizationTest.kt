/*
 * Checks that following a topic on the push customization screen turns push on, reaches the push
 * service, and is kept for the next start. The test first sets the system's alert channel to no
 * importance. It then launches the screen with the TOPIC type and taps the alerts button.
 * Following Schools opens a dialog whose positive button should send the reader to the app's
 * notification settings. Last, it waits for the registration post and starts AppLoadingActivity
 * again, then reads the subscriptions that the new push module holds.
 */
package com.obdaro.android.mln.app.activity

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.widget.Button
import com.google.gson.JsonParser
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.application.loading.AppLoadingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.AppStarter
import standin.backend.BackendRule

@RunWith(RobolectricTestRunner::class)
class PushCustomizationTest {
    @get:Rule
    val server = BackendRule()

    @Test
    fun aTopicSwitchedOnReachesThePushServiceAndIsKeptAtTheNextStart() {
        // The app is started first so that the channel id and notification manager come from a
        // live activity.
        val home = AppStarter.startApp()
        // alerts are turned off in the system's settings: the list offers to turn them on
        val channel = home.getString(R.string.alert_notification_channel_id)
        (home.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_NONE))
        // setup drives the activity through create, start and resume with the launch intent for
        // topic customization.
        val customize = Robolectric.buildActivity(PushCustomizationActivity::class.java,
                PushCustomizationActivity.getLaunchIntent(home, PushCustomizationActivity.PushType.TOPIC)).setup().get()
        val topics = AppStarter.await("the topics") { AppStarter.firstOf(customize.window.decorView, RecyclerView::class.java) }
        // The button is searched for inside the topics list, and clicking it is expected to turn
        // push on, which is checked on the next line.
        AppStarter.await("the alerts button") { AppStarter.texts(topics); topics.findViewById<Button>(R.id.button) }.performClick()
        assertTrue(MobileLocalNews.getPushModule().pushManager.isPushEnabled)
        val schools = AppStarter.await("the schools topic") { AppStarter.itemShowing(topics, "Schools") }
        // Follow switch of the Schools row; it stays unresolved until the row is laid out, which
        // is why the row is awaited first.
        schools.findViewById<SwitchCompat>(R.id.follow_switch).performClick()
        // the system's channel is still off: the app sends the reader to its settings
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS",
                AppStarter.await("the system's settings") { shadowOf(customize).nextStartedActivity }.action)

        AppStarter.await("the push service to hear of it") {
            // posted yields the last body sent to the register path, or null; the block stays null
            // until that body's topics object has t-schools set to true.
            server.backend.posted("/push.example/register")?.let { JsonParser().parse(String(it)).asJsonObject.getAsJsonObject("topics") }
                    ?.takeIf { it.get("t-schools")?.asBoolean == true }
        }
        // the next start reads the kept choice
        val before = MobileLocalNews.getPushModule()
        Robolectric.buildActivity(AppLoadingActivity::class.java, AppLoadingActivity.newIntent(home)).setup()
        val kept = AppStarter.await("the push module of the next start") { MobileLocalNews.getPushModule().takeIf { it !== before } }
                .pushManager.topicManager.allSubscriptions
        // single fails if t-schools is missing or listed more than once, so exactly one kept
        // subscription must be on.
        assertTrue(kept.toString(), kept.single { it.channel.id == "t-schools" }.isSubscribed)
    }
}
