/*
 * Feeds push messages straight into DoAppGcmListenerService and checks the notifications it posts:
 * which ones show, their text, title and group, and where tapping or dismissing one leads. push
 * builds the data bundle the service reads, with a message JSON holding the title and an attrs
 * JSON holding the app id, an article link, a click action and, when a topic is given, audience
 * info. Each test switches push on in the app's push manager before sending anything.
 */
package com.obdaro.android.mln.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.obdaro.android.mln.app.activity.HomeScreenActivity
import com.obdaro.android.mln.app.activity.MLNReceiver
import com.obdaro.android.mln.app.activity.RouterActivity
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.articles.web.ArticleStreamActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AppStarter
import standin.backend.BackendRule

@RunWith(RobolectricTestRunner::class)
class PushAlertTest {
    @get:Rule
    val server = BackendRule()

    /**
     * With topic "t-schools" the audienceName becomes "Schools", since the t- prefix is removed
     * and the first letter capitalised; with no topic the audienceInfo entry is left out entirely.
     * The uuid includes the title, so each message differs.
     */
    private fun push(title: String, appId: String, topic: String? = null) = Bundle().apply {
        putString("message", """{"uuid": "u-$title", "content": {"title": "$title"}}""")
        putString("attrs", """{"appId": "$appId", "type": "news", "url": "mln://local/nav/news/local/a2",
            ${topic?.let { """"audienceInfo": {"audienceId": "$it", "audienceName": "${it.removePrefix("t-").replaceFirstChar(Char::uppercase)}"},""" } ?: ""}
            "clickAction": [{"screenType": "ARTICLE_VIEWER", "contentUri": "mln://local/nav/news/local/a2"}]}""")
    }

    @Test
    fun aNewsAlertForThisAppIsShownAndItsTapOpensTheArticleOverTheHomeScreen() {
        AppStarter.startApp()
        MobileLocalNews.getPushModule().pushManager.setPushEnabled(true)
        // Robolectric builds and creates the service directly, so the test can call
        // onMessageReceived itself.
        val service = Robolectric.buildService(DoAppGcmListenerService::class.java).create().get()
        service.onMessageReceived("push", push("For another app", "1042"))
        service.onMessageReceived("push", push("Storm closes schools", "3034"))

        val app = RuntimeEnvironment.getApplication()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        val titles = notifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() }
        // The 1042 alert must not be posted, while the 3034 one must be.
        assertTrue(titles.toString(), "Storm closes schools" in titles && "For another app" !in titles)

        // The tap's PendingIntent is read back as the Intent it wraps and then handed to
        // RouterActivity.
        val tap = shadowOf(notifications.first { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "Storm closes schools" }.contentIntent).savedIntent
        val router = Robolectric.buildActivity(RouterActivity::class.java, tap).setup().get()
        // generateSequence pulls started activities until nextStartedActivity gives null, so every
        // launch is collected and compared regardless of order.
        val opened = generateSequence { shadowOf(router).nextStartedActivity }.map { it.component?.className }.toList()
        assertEquals(opened.toString(), setOf(HomeScreenActivity::class.java.name, ArticleStreamActivity::class.java.name), opened.toSet())
    }

    @Test
    fun onlyTitledAlertsOfFollowedTopicsShowAndTheyStandUnderOneSummary() {
        AppStarter.startApp()
        val pushManager = MobileLocalNews.getPushModule().pushManager
        pushManager.setPushEnabled(true)
        // Only t-schools is followed, so the t-traffic alert must not show.
        pushManager.topicManager.setSubscribed("t-schools", true)
        val service = Robolectric.buildService(DoAppGcmListenerService::class.java).create().get()
        // One of the four sends has an empty title; it and the traffic alert are expected to be
        // left out, leaving two alerts.
        service.onMessageReceived("push", push("", "3034", "t-schools"))
        service.onMessageReceived("push", push("Bus routes change", "3034", "t-traffic"))
        service.onMessageReceived("push", push("Storm closes schools", "3034", "t-schools"))
        service.onMessageReceived("push", push("Schools reopen", "3034", "t-schools"))

        val app = RuntimeEnvironment.getApplication()
        val (summaries, alerts) = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
                .partition { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 }
        assertEquals(setOf("Storm closes schools", "Schools reopen"), alerts.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }.toSet())
        // Each title is the audienceName that push built from t-schools.
        assertEquals(listOf("Schools", "Schools"), alerts.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() })
        // Each alert's group matches the summary's, so both alerts stand under it.
        assertEquals(alerts.map { it.group }.toSet(), summaries.map { it.group }.toSet())
        assertEquals(1, summaries.size)
        // a dismissal goes to the app's receiver
        assertEquals(MLNReceiver::class.java.name, shadowOf(alerts.first().deleteIntent).savedIntent.component?.className)
    }
}
