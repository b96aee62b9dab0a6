/*
 * Robolectric tests of audio playback. The radio tab's play button and an article's listen button
 * start AudioService, and the tests then check its notification, foreground state, media session
 * and mini-player through pause, close, a failing playlist and an audio-becoming-noisy broadcast,
 * plus one check of BlurTransformation. Robolectric only records started services, so handOver
 * collects those intents and replays them on a service it builds itself. Later steps likewise send
 * the notification's intents or call onBind and onUnbind by hand.
 */
package com.obdaro.android.mln.audio

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioManager
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.audio.views.AudioDashboardFragment
import com.obdaro.android.mln.audio.views.StreamingAudioFragment
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.android.tools.picasso.BlurTransformation
import com.obdaro.mlndata.content.uri.MlnNavUri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import standin.AppStarter
import standin.backend.BackendRule

@RunWith(RobolectricTestRunner::class)
class StreamingAudioTest {
    @get:Rule
    val server = BackendRule()

    /**
     * These are lazy so that the application and its shadows are read once the test runs, after
     * Robolectric has set them up.
     */
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val notifications by lazy { shadowOf(app.getSystemService(NotificationManager::class.java)) }

    /** presses play on the radio tab and hands the audio service what was started */
    private fun playRadio(screen: ActivityController<ViewCategoryActivity>): Pair<AudioService, List<Intent>> {
        // The first child of the streaming audio view is taken as the play control.
        val fragment = AppStarter.await("the radio tab") { screen.get().supportFragmentManager.fragments.filterIsInstance<StreamingAudioFragment>().firstOrNull()?.view }
        (fragment.findViewById<ViewGroup>(R.id.streaming_audio_view)).getChildAt(0).performClick()
        return handOver()
    }

    /**
     * hands the audio service what was started, as the host does, once an action is (the screens'
     * binds are recorded as starts without one, and "listen" starts only after its feed is read)
     */
    private fun handOver(): Pair<AudioService, List<Intent>> {
        val starts = mutableListOf<Intent>()
        // Each poll drains every recorded start until nextStartedService gives null, and the await
        // ends once the latest start carries an action.
        AppStarter.await("the audio service to start") { starts += generateSequence { shadowOf(app).nextStartedService }; starts.lastOrNull()?.action }
        assertEquals(AudioService::class.java.name, starts.last().component?.className)
        val service = Robolectric.buildService(AudioService::class.java).create().get()
        // Each start is replayed in order, with its list index as the start id.
        starts.forEachIndexed { id, start -> service.onStartCommand(start, 0, id) }
        return service to starts
    }

    /** the title of the app's one notification */
    private fun notificationTitle() = notifications.allNotifications.singleOrNull()?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    /**
     * single fails unless there is exactly one notification. singleOrNull yields null, which keeps
     * the await polling until exactly one action titled PLAY is present.
     */
    private fun awaitPlayOffered() = AppStarter.await("play to be offered") { notifications.allNotifications.single().actions.singleOrNull { it.title == "PLAY" } }

    /**
     * setup takes the category screen for the news/radio link through its whole start-up before
     * the test touches it.
     */
    private fun openRadio() = Robolectric.buildActivity(ViewCategoryActivity::class.java, MlnUriIntents.forUri(AppStarter.startApp(), MlnNavUri("news", "radio"))).setup()

    @Test
    fun playOnTheRadioTabStartsTheServiceOnTheServedPlaylistWithItsNotificationAndMiniPlayer() {
        val screen = openRadio()
        val radio = screen.get()
        val (service, starts) = playRadio(screen)
        val shown = AppStarter.await("the playing notification") { shadowOf(service).lastForegroundNotification }
        // Only one audio request, the station's .pls playlist, may reach the backend.
        assertEquals(listOf("GET /content-api.example/3034/audio/station.pls"), server.backend.requested().filter { "audio" in it })
        assertEquals(listOf("PAUSE"), shown.actions.map { it.title.toString() })
        val title = AppStarter.await("the station's title") { notificationTitle() }
        assertEquals("Radio", title)

        // the host binds the screen to the running service again, and the mini-player shows
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioService::class.java), service.onBind(starts.last()))
        screen.stop().start()
        val player = AppStarter.await("the mini-player") { (radio.supportFragmentManager.findFragmentById(R.id.audio_dash_frame) as? AudioDashboardFragment)?.view }
        radio.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, RoboMenuItem().apply { setTitle(R.string.audio_dashboard) })
        assertEquals(title, AppStarter.await("the station's title") { player.findViewById<TextView>(R.id.audioTitle).text.toString().takeIf { it.isNotEmpty() } })

        // pause leaves the foreground and offers play; close takes the notification away, and the
        // service stops once the screen lets it go
        shown.actions.single().actionIntent.send()
        awaitPlayOffered()
        assertTrue(shadowOf(service).isForegroundStopped)
        shown.deleteIntent.send()
        AppStarter.await("the notification to go") { Unit.takeIf { notifications.allNotifications.isEmpty() } }
        // Only after the screen unbinds may the service stop itself.
        service.onUnbind(starts.last())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aPlaylistThatFailsToLoadEndsTheLoadingAndOffersPlayAgain() {
        val screen = openRadio()
        // Stopping the backend before play makes the playlist fetch fail.
        server.backend.stop()
        val (service, _) = playRadio(screen)
        // The binder, cast to TokenBinder, gives the media session token, so the test reads the
        // playback state as any controller would.
        val session = MediaControllerCompat(app, (service.onBind(null) as AudioService.TokenBinder).mediaSessionToken)
        AppStarter.await("the session's error") { Unit.takeIf { session.playbackState?.state == PlaybackStateCompat.STATE_ERROR } }
        AppStarter.settle()
        val shown = notifications.allNotifications.single()
        // After the error, the notification offers PLAY again and shows no sub text, and the
        // service never entered the foreground.
        assertEquals(listOf("PLAY"), shown.actions.map { it.title.toString() })
        assertNull(shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
        assertNull(shadowOf(service).lastForegroundNotification)
    }

    @Test
    fun audioBecomingNoisyPausesThePlayback() {
        val (service, _) = playRadio(openRadio())
        AppStarter.await("the playing notification") { shadowOf(service).lastForegroundNotification }
        // The noisy broadcast leads to a new start of the service, which the loop below replays by
        // hand.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        AppStarter.settle(1)
        generateSequence { shadowOf(app).nextStartedService }.forEach { service.onStartCommand(it, 0, 9) }
        awaitPlayOffered()
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun listenOnAnArticlePlaysItsAudio() {
        val (_, stream) = AppStarter.openCategory(AppStarter.startApp(), "news")
        AppStarter.await("the radio article") { AppStarter.itemShowing(stream, "Radio: morning show") }.findViewById<View>(R.id.audio_play_frame).performClick()
        handOver()
        AppStarter.await("the article's title") { notificationTitle()?.takeIf { it == "Radio: morning show" } }
        // The article plays the live .m3u stream, not the station playlist.
        assertTrue(server.backend.requested().contains("GET /content-api.example/3034/audio/live.m3u"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theStationImageBackgroundIsTheImageShrunkAndBlurred() {
        // white on the left half, black on the right
        val image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        // Columns 0 to 99 of each 200-pixel row are white, and columns 100 to 199 are black.
        image.setPixels(IntArray(200 * 100) { if (it % 200 < 100) Color.WHITE else Color.BLACK }, 0, 200, 0, 0, 200, 100)
        val background = BlurTransformation(25F, .1F).transform(image)
        // The .1 factor shrinks 200 by 100 to 20 by 10.
        assertEquals(20 to 10, background.width to background.height)
        // The corner pixel lies in the white half yet comes out mid gray, so the blur mixes both
        // halves.
        assertEquals(Color.rgb(127, 127, 127), background.getPixel(0, 0))
    }
}
