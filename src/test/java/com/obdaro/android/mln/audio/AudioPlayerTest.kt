/*
 * Checks that PlaylistResolver.Impl expands playlist URLs from the backend into playable URLs, and
 * that an ExoAudioPlayer using such a resolver passes through LOADING to PLAYING, then to PAUSED
 * after pause. Each resolver is built on the app's network service from MobileLocalNews.
 */
package com.obdaro.android.mln.audio

import android.os.Looper
import com.obdaro.android.mln.application.MobileLocalNews
import com.obdaro.android.mln.audio.players.ExoAudioPlayer
import com.obdaro.android.mln.audio.players.PlaylistResolver
import com.obdaro.android.mln.audio.players.SimplePlayer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendRule

@RunWith(RobolectricTestRunner::class)
class AudioPlayerTest {
    @get:Rule
    val server = BackendRule()

    @Test
    fun resolvesNestedPlaylistsAndPlays() {
        val urls = PlaylistResolver.Impl(MobileLocalNews.getNetworkService())
                .getPlayableUrls("https://content-api.example/3034/audio/live.m3u").toList().toBlocking().single()
        // The m3u yields both URLs; they are compared as sets, so only membership is checked and
        // not order.
        assertEquals(setOf("https://content-api.example/3034/audio/stream.mp3", "https://radio.example/backup.mp3"), urls.toSet())
        assertEquals(listOf("https://radio.example/backup.mp3"), PlaylistResolver.Impl(MobileLocalNews.getNetworkService())
                .getPlayableUrls("https://content-api.example/3034/audio/backup.pls").toList().toBlocking().single())

        val player = ExoAudioPlayer(RuntimeEnvironment.getApplication(), PlaylistResolver.Impl(MobileLocalNews.getNetworkService()))
        val states = mutableListOf<SimplePlayer.State>()
        player.setListener(object : SimplePlayer.Listener {
            override fun onPlayerStateChanged(state: SimplePlayer.State) {
                states += state
            }
        })
        player.load("https://content-api.example/3034/audio/live.m3u", false)
        player.play()
        // Up to 300 rounds of draining the main looper and sleeping 10 ms, about three seconds in
        // all, leaving early once the player reports PLAYING.
        for (i in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (player.getState() == SimplePlayer.State.PLAYING) break
            Thread.sleep(10)
        }
        assertEquals(SimplePlayer.State.PLAYING, player.getState())
        // The listener stored every state change, so LOADING must have been passed through on the
        // way to PLAYING.
        assertEquals(true, SimplePlayer.State.LOADING in states)
        player.pause()
        // pause takes effect at once: no looper idling happens before this check.
        assertEquals(SimplePlayer.State.PAUSED, player.getState())
        // a playlist that can't be read is handed to the player as it is
        assertEquals(listOf("https://content-api.example/3034/audio/missing.m3u"), PlaylistResolver.Impl(MobileLocalNews.getNetworkService())
                .getPlayableUrls("https://content-api.example/3034/audio/missing.m3u").toList().toBlocking().single())
    }
}
