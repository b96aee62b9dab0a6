/*
 * Declares what a player host supplies: previous and next navigation, an autoplay flag, return by
 * fragment tag, and three tag strings settable only here.
 */
package com.obdaro.android.mln.app.ui.stream.video.interfaces

interface PlayerActivity {
    fun previous()
    fun next()
    val autoPlay: Boolean
    fun returnToStream(fragTag: String)

    companion object {
        var STREAM_TAG     = "stream"
            private set
        var FULLSCREEN_TAG = "fullscreen"
            private set
        var VIDEO_TAG      = "single_video"
            private set
    }
}
