/*
 * Declares playback control for a player: pause, play, resume and remove, plus binding to a
 * PlayerContainer with autoplay and audio off by default.
 */
package com.obdaro.android.mln.app.ui.stream.video.interfaces

import com.obdaro.android.mln.app.ui.stream.video.PlayerContainer

interface Playable {
    fun pauseMedia()
    fun playMedia()
    fun removePlayer()
    fun resumeMedia(playerContainer: PlayerContainer, autoPlay: Boolean = false)

    fun setPlayerContainer(
        playerContainer: PlayerContainer,
        autoPlay: Boolean = false,
        withAudio: Boolean = false
    )
}
