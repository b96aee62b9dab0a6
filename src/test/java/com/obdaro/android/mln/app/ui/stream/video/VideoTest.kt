/*
 * Exercises three video screens end to end. These are the video stream activity opened from a
 * viewer link, a category's videos tab with autoplay turned off in preferences, and a live video
 * subcategory. Each test starts the app through AppStarter, builds the target activity with
 * Robolectric from an MlnUriIntents intent, and waits for fragments and players that are created
 * asynchronously. The assertions inspect the ExoPlayer behind each screen: its prepared media
 * source, its ad tag, and whether playWhenReady is set.
 */
package com.obdaro.android.mln.app.ui.stream.video

import android.view.View
import android.widget.TextView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.ui.PlayerControlView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.ui.stream.video.activities.VideoStreamActivity
import com.obdaro.android.mln.app.ui.stream.video.fragments.FullscreenVideoFragment
import com.obdaro.android.mln.app.ui.stream.video.fragments.VideoStreamFragment
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.categoryviewer.VideoFragment
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.impl.ClickAction
import com.obdaro.mlndata.content.uri.MlnNavUri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class VideoTest {
    @get:Rule
    val server = BackendRule()

    @Test
    fun aVideoTeaseOpensTheStreamWithThePrerollBeforeTheFirstVideoAndGoesFullscreenAndBack() {
        val home = AppStarter.startApp()
        // The VIDEO_VIEWER screen type with the nav URI news/videos/v1 opens the stream positioned
        // on that video.
        val videos = Robolectric.buildActivity(VideoStreamActivity::class.java, MlnUriIntents.forScreen(home,
                ClickAction.ScreenType.VIDEO_VIEWER, MlnNavUri("news", "videos", "v1"))).setup().get()
        // single() fails if the activity holds zero or several stream fragments.
        val stream = videos.supportFragmentManager.fragments.filterIsInstance<VideoStreamFragment>().single()
        val shown = AppStarter.await("the videos") { AppStarter.texts(stream.refreshableView).takeIf { "Harbor cam" in it } }
        // The check needs "Traffic on the bridge" to come before "Harbor cam". A missing title
        // gives an index of -1, which falls outside the range and fails the check.
        assertTrue(shown.toString(), shown.indexOf("Traffic on the bridge") in 0 until shown.indexOf("Harbor cam"))

        val player = stream.getPlayerContainer().player as SimpleExoPlayer
        // The player's source becomes an AdsMediaSource only once the preroll is attached, so
        // await keeps retrying until the safe cast succeeds.
        val prepared = AppStarter.await("the preroll and the first video") { player.mediaSource as? AdsMediaSource }
        // The ads source wraps the content source, which is the first video in the stream.
        val content = prepared.contentMediaSource as BaseMediaSource
        assertTrue("progressive by its type", content is ExtractorMediaSource)
        assertEquals("https://content-api.example/3034/video/bridge.mp4", content.uri.toString())
        // Only the prefix of the ad tag is checked, up to the start of its cust_params query
        // value.
        val tag = (prepared.adsLoader as ImaAdsLoader).adTagUri.toString()
        assertTrue(tag, tag.startsWith("https://ads.example/vast?cust_params="))
        // Opening the stream from a tease counts as a tap, so playback is expected to start
        // without a further click.
        assertTrue("a tapped video plays", player.playWhenReady)

        // Going fullscreen must hand the existing player to the fullscreen fragment; the identity
        // check below fails if a second player was created.
        shadowOf(videos).clickMenuItem(R.id.fullscreen_button)
        val fullscreen = videos.supportFragmentManager.fragments.filterIsInstance<FullscreenVideoFragment>().single()
        assertTrue(player === stream.getPlayerContainer().player)
        fullscreen.view!!.findViewById<View>(R.id.exit_fullscreen).performClick()
        // Leaving fullscreen is awaited until no FullscreenVideoFragment remains in the manager.
        AppStarter.await("back in the stream") { videos.takeIf { it.supportFragmentManager.fragments.none { f -> f is FullscreenVideoFragment } } }
    }

    @Test
    fun withAutoplayOffTheVideosTabPlaysNothingUntilTapped() {
        val home = AppStarter.startApp()
        // the settings' autoplay choice
        MobileLocalNews.getSharedPreferences(home).edit()
                .putString(home.getString(R.string.cnt_autoplay), home.getString(R.string.disabled_value)).apply()
        // The autoplay preference is written before this activity is built, so the stream reads
        // the disabled value when it sets up its player.
        val videos = Robolectric.buildActivity(ViewCategoryActivity::class.java,
                MlnUriIntents.forUri(home, MlnNavUri("news", "videos"))).setup().get()
        // firstOrNull yields null until the tab's fragment is attached, which makes await retry.
        val stream = AppStarter.await("the videos tab") { videos.supportFragmentManager.fragments.filterIsInstance<VideoStreamFragment>().firstOrNull() }
        val first = AppStarter.await("the first video") { stream.refreshableView.let { AppStarter.itemShowing(it, "Traffic on the bridge") } }
        // settle lets pending work run first, so an autoplay that starts late would already show
        // before playWhenReady is checked.
        AppStarter.settle()
        val player = stream.getPlayerContainer().player as SimpleExoPlayer
        assertFalse(player.playWhenReady)

        // Tapping the still image is expected to start playback at once, because the assertion
        // follows without any wait.
        first.findViewById<View>(R.id.still_image).performClick()
        assertTrue(player.playWhenReady)
    }

    @Test
    fun aVideoSubcategoryShowsItsPlayerOnItsStreamWhosePlayStartsIt() {
        val home = AppStarter.startApp()
        val screen = Robolectric.buildActivity(ViewCategoryActivity::class.java, MlnUriIntents.forUri(home, MlnNavUri("news", "live"))).setup().get()
        // The wait is for the fragment's view, not just the fragment, because the lookups below
        // need the view to be inflated.
        val page = AppStarter.await("the live video") { screen.supportFragmentManager.fragments.filterIsInstance<VideoFragment>().firstOrNull()?.view }
        assertEquals("Live", page.findViewById<TextView>(R.id.title).text.toString())
        val player = page.findViewById<PlayerControlView>(R.id.playback_controller).player as SimpleExoPlayer
        // The live subcategory's player is prepared with an HLS playlist URL.
        assertEquals("https://video.example/live/stream.m3u8", (player.mediaSource as BaseMediaSource).uri.toString())
        assertFalse("it waits for play", player.playWhenReady)

        // play asks for the audio focus first
        page.findViewById<View>(R.id.exo_play).performClick()
        // playWhenReady becomes true only after the focus request is handled, so it is polled
        // rather than asserted at once.
        AppStarter.await("the video to play") { player.takeIf { it.playWhenReady } }
    }
}
