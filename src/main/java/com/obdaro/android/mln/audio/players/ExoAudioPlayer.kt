/*
 * Wraps a SimpleExoPlayer behind the SimplePlayer interface for audio playback. load hands the uri
 * to PlaylistResolver and collects the emitted URLs into one list on the Android main thread.
 * loadUrls then builds HLS or extractor media sources from that list, concatenating them when
 * there is more than one, and prepares the player. ExoPlayer callbacks and the error paths go
 * through updateState, which combines ExoPlayer's playback state with the isResolving and
 * isCleared flags into a SimplePlayer.State and pushes it to the listener. Position and duration
 * report -1, and seekability false, while resolving or before the first source is prepared.
 */
package com.obdaro.android.mln.audio.players

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

class ExoAudioPlayer(context: Context, private val resolver: PlaylistResolver) : Player.EventListener, SimplePlayer {
    /**
     * Null until setListener is called, so state changes before that are computed but delivered to
     * no one.
     */
    var stateListener: SimplePlayer.Listener? = null
        private set
    private var playerState = SimplePlayer.State.IDLE
    private val selector = DefaultTrackSelector(AdaptiveTrackSelection.Factory(DefaultBandwidthMeter()))
    private val control = DefaultLoadControl()
    val exoplayer: SimpleExoPlayer = ExoPlayerFactory.newSimpleInstance(
            DefaultRenderersFactory(context, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF),
            selector,
            control)
    /**
     * Shared by HLS and extractor sources, with 8000 ms connect and read timeouts and
     * cross-protocol redirects allowed.
     */
    private val dataSourceFactory = DefaultHttpDataSourceFactory("ExoAudioPlayer-user-agent",
            null,
            8000,
            8000,
            true)
    private var resolverSubscription: Subscription? = null
    /**
     * True from load until loadUrls prepares a source or clearPlayer cancels the resolution; while
     * set, updateState reports LOADING.
     */
    private var isResolving = false
    /**
     * Starts true and is set false only in loadUrls, so state stays IDLE and getters return -1
     * until the first prepare.
     */
    private var isCleared = true

    init {
        // Registering here routes every ExoPlayer event below into updateState.
        exoplayer.addListener(this)
    }

    override fun setListener(listener: SimplePlayer.Listener) {
        stateListener = listener
    }

    override fun load(uri: String, resume: Boolean) {
        // Cancels any pending resolution first, so URLs from an older load cannot prepare the
        // player after a newer load starts.
        clearPlayer()
        isResolving = true
        // toList().toSingle() waits for the resolver to complete and delivers all URLs at once;
        // observeOn moves loadUrls and the player calls onto the main thread.
        resolverSubscription = resolver.getPlayableUrls(uri)
                .toList()
                .toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ loadUrls(it, resume) },
                        {
                            Timber.e(it, "Failed to resolve playlist for uri $uri")
                            updateState(error = true)
                        })
    }

    override fun play() {
        exoplayer.playWhenReady = true
    }

    override fun pause() {
        exoplayer.playWhenReady = false
    }

    override fun stop() {
        clearPlayer()
        exoplayer.playWhenReady = false
        exoplayer.stop()
    }

    override fun seek(pos: Long) {
        exoplayer.seekTo(pos)
    }

    override fun duck(duck: Boolean) {
        if (duck) {
            // Ducking lowers volume to 30% instead of pausing, and false restores full volume.
            exoplayer.volume = 0.3f
        } else {
            exoplayer.volume = 1f
        }
    }

    override fun release() {
        Timber.i("ExoPlayer released, warnings about sending a message to a Handler on a dead thread can be ignored")
        clearPlayer()
        exoplayer.release()
    }

    /**
     * A null window, such as an empty timeline, makes the elvis fall back to false.
     */
    override fun isSeekable(): Boolean = !isCleared && !isResolving && getCurrentWindow()?.isSeekable ?: false
    override fun getDurationMs(): Long {
            val duration = exoplayer.duration
            // -1 signals an unknown duration, including ExoPlayer's C.TIME_UNSET for streams
            // without a known length.
            return if (isCleared || isResolving || duration == C.TIME_UNSET) -1 else duration
        }
    override fun getPositionMs(): Long {
            val pos = exoplayer.currentPosition
            // Same -1 convention as getDurationMs for an unknown position.
            return if (isCleared || isResolving || pos == C.TIME_UNSET) -1 else pos
        }

    override fun getState() = playerState

    /* Exoplayer Events */
    override fun onLoadingChanged(isLoading: Boolean) {
        Timber.v("onLoadingchanged($isLoading)")
        // isLoading is only logged by updateState and does not affect the chosen state.
        updateState(isLoading = isLoading)
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {
    }

    override fun onSeekProcessed() {
    }

    override fun onPlayerError(error: ExoPlaybackException?) {
        Timber.v("onPlayerError($error)")
        updateState(error = true)
    }

    override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        Timber.v("onPlayerStateChanged($playWhenReady, $playbackState)")
        // The callback's values replace the defaults that updateState would otherwise read from
        // exoplayer.
        updateState(playWhenReady = playWhenReady, state = playbackState)
    }

    override fun onPositionDiscontinuity(reason: Int) {
        Timber.v("onPositionDiscontinuity($reason)")
        updateState()
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
    }

    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {
        Timber.v("onTimelineChanged($timeline, $manifest)")
        updateState()
    }

    /**
     * Uses the last window of the timeline, not the current one: with three concatenated items the
     * index is 2, and with an empty timeline it is -1, giving null.
     */
    private fun getCurrentWindow(): Timeline.Window? {
        val timeline = exoplayer.currentTimeline
        return if (timeline != null) {
            val index = timeline.windowCount - 1
            if (index >= 0) timeline.getWindow(index, _window) else null
        } else null
    }

    /**
     * Leaves isCleared and the ExoPlayer instance untouched; callers stop or release the player
     * themselves.
     */
    private fun clearPlayer() {
        resolverSubscription?.unsubscribe()
        isResolving = false
    }

    @SuppressLint("SwitchIntDef")
    private fun loadUrls(uri: List<String>, resume: Boolean) {
        // An empty resolution is reported as an error state rather than thrown, since this runs
        // inside the subscribe success handler.
        if (uri.isEmpty()) {
            Timber.e("Unable to load an empty list of uris")
            updateState(error = true)
            return
        }
        Timber.d("Loading audio for $uri")
        val uris = uri.map(Uri::parse).toList()
        val sources = uris.map {
            // inferContentType classifies by path extension, so a .m3u8 URL gets an HLS source,
            // and DASH or SmoothStreaming URLs fall to else and are dropped by filterNotNull.
            when (Util.inferContentType(it)) {
                C.TYPE_HLS -> {
                    Timber.v("Creating HLS media source for $it")
                    HlsMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(it)
                }
                C.TYPE_OTHER -> {
                    Timber.v("Creating Extractor source for $it")
                    ExtractorMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(it)
                }
                else -> {
                    Timber.e("Unsupported media type: %s", Util.inferContentType(it))
                    null
                }
            }
        }
                .filterNotNull().toTypedArray()
        // A single source is used directly, and several are played back to back in list order.
        val source = if (sources.size == 1) {
            sources[0]
        } else {
            ConcatenatingMediaSource(*sources)
        }
        Timber.i("Preparing exoplayer with media source $source")
        isResolving = false
        isCleared = false
        // With resume true, prepare keeps the current position and state; with false, both reset
        // and playback starts from the beginning.
        exoplayer.prepare(source, !resume, !resume)
    }

    private fun updateState(isLoading: Boolean = exoplayer.isLoading,
                            state: Int = exoplayer.playbackState,
                            playWhenReady: Boolean = exoplayer.playWhenReady,
                            error: Boolean = false) {
        // Branch order matters: error beats everything, and isResolving is tested before READY.
        // For example, state READY with playWhenReady false gives PAUSED, but the same state while
        // still resolving gives LOADING.
        playerState = when {
            error -> SimplePlayer.State.ERROR
            isCleared -> SimplePlayer.State.IDLE
            state == Player.STATE_IDLE -> SimplePlayer.State.IDLE
            state == Player.STATE_BUFFERING || isResolving -> SimplePlayer.State.LOADING
            state == Player.STATE_READY -> if (playWhenReady) SimplePlayer.State.PLAYING else SimplePlayer.State.PAUSED
            state == Player.STATE_ENDED -> SimplePlayer.State.ENDED
            else -> SimplePlayer.State.IDLE
        }
        Timber.d("Updated state to $playerState (isLoading=$isLoading state=$state playWhenReady=$playWhenReady error=$error)")
        stateListener?.onPlayerStateChanged(playerState)
    }

    /**
     * A single Window reused by getCurrentWindow; getWindow refills it on each call, so a returned
     * window is overwritten by the next call.
     */
    private val _window by lazy { Timeline.Window() }
}
