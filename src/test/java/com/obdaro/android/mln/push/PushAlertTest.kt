package com.obdaro.android.mln.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.obdaro.android.mln.app.activity.HomeScreenActivity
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

    private fun push(title: String, appId: String) = Bundle().apply {
        putString("message", """{"uuid": "u-$title", "content": {"title": "$title"}}""")
        putString("attrs", """{"appId": "$appId", "type": "news", "url": "mln://local/nav/news/local/a2",
            "clickAction": [{"screenType": "ARTICLE_VIEWER", "contentUri": "mln://local/nav/news/local/a2"}]}""")
    }

    @Test
    fun aNewsAlertForThisAppIsShownAndItsTapOpensTheArticleOverTheHomeScreen() {
        AppStarter.startApp()
        MobileLocalNews.getPushModule().pushManager.setPushEnabled(true)
        val service = Robolectric.buildService(DoAppGcmListenerService::class.java).create().get()
        service.onMessageReceived("push", push("For another app", "1042"))
        service.onMessageReceived("push", push("Storm closes schools", "3034"))

        val app = RuntimeEnvironment.getApplication()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        val titles = notifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() }
        assertTrue(titles.toString(), "Storm closes schools" in titles && "For another app" !in titles)

        val tap = shadowOf(notifications.first { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "Storm closes schools" }.contentIntent).savedIntent
        val router = Robolectric.buildActivity(RouterActivity::class.java, tap).setup().get()
        val opened = generateSequence { shadowOf(router).nextStartedActivity }.map { it.component?.className }.toList()
        assertEquals(opened.toString(), setOf(HomeScreenActivity::class.java.name, ArticleStreamActivity::class.java.name), opened.toSet())
    }
}
