package com.obdaro.android.mln.audio

import android.content.ComponentName
import android.view.ViewGroup
import com.obdaro.android.mln.R
import com.obdaro.android.mln.audio.views.AudioDashboardFragment
import com.obdaro.android.mln.audio.views.StreamingAudioFragment
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.uri.MlnNavUri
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
class StreamingAudioTest {
    @get:Rule
    val server = BackendRule()

    @Test
    fun playOnTheRadioTabStartsTheServiceOnTheServedPlaylistInTheForeground() {
        val home = AppStarter.startApp()
        val screen = Robolectric.buildActivity(ViewCategoryActivity::class.java, MlnUriIntents.forUri(home, MlnNavUri("news", "radio"))).setup()
        val radio = screen.get()
        val fragment = AppStarter.await("the radio tab") { radio.supportFragmentManager.fragments.filterIsInstance<StreamingAudioFragment>().firstOrNull()?.view }
        (fragment.findViewById<ViewGroup>(R.id.streaming_audio_view)).getChildAt(0).performClick()

        // the host hands the service what was started
        val app = RuntimeEnvironment.getApplication()
        val starts = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertEquals(AudioService::class.java.name, starts.last().component?.className)
        val service = Robolectric.buildService(AudioService::class.java).create().get()
        starts.forEachIndexed { id, start -> service.onStartCommand(start, 0, id) }
        val shown = AppStarter.await("the playing notification") { shadowOf(service).lastForegroundNotification }
        assertEquals(listOf("GET /content-api.example/3034/audio/station.pls"), server.backend.requested().filter { "audio" in it })
        assertEquals(listOf("PAUSE"), shown.actions.map { it.title.toString() })

        // the host binds the screen to the running service again, and the mini-player shows
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioService::class.java), service.onBind(starts.last()))
        screen.stop().start()
        AppStarter.await("the mini-player") { radio.supportFragmentManager.findFragmentById(R.id.audio_dash_frame) as? AudioDashboardFragment }

        // close takes the notification away, and the service stops once the screen lets it go
        shown.deleteIntent.send()
        AppStarter.await("the notification to go") { Unit.takeIf { shadowOf(service).isForegroundStopped } }
        service.onUnbind(starts.last())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
