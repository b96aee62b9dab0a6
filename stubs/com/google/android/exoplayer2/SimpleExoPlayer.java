/* Stand-in for ExoPlayer 2.8-era API (com.google.android.exoplayer2), a media renderer not served at a matching version: keeps the player's state and calls its listeners, renders nothing. */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays nothing: prepare() moves through BUFFERING to READY on the main looper, and while
 * playWhenReady is set the position advances with the clock.
 */
public class SimpleExoPlayer implements ExoPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<TextOutput> textOutputs = new CopyOnWriteArrayList<>();
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean loading;
    private MediaSource mediaSource;
    private long positionMs;
    private long playingSinceMs = -1;
    private float volume = 1f;
    private int repeatMode = REPEAT_MODE_OFF;
    private boolean shuffle;
    private TextureView textureView;
    private Timeline timeline = Timeline.EMPTY;

    SimpleExoPlayer() {
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void removeVideoListener(VideoListener listener) {
        videoListeners.remove(listener);
    }

    public void addTextOutput(TextOutput output) {
        textOutputs.add(output);
    }

    public void removeTextOutput(TextOutput output) {
        textOutputs.remove(output);
    }

    public void setVideoTextureView(TextureView textureView) {
        this.textureView = textureView;
    }

    public void clearVideoTextureView(TextureView textureView) {
        if (this.textureView == textureView) {
            this.textureView = null;
        }
    }

    public void clearVideoSurface() {
        textureView = null;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    /** the source last prepared, or null */
    public MediaSource getMediaSource() {
        return mediaSource;
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    @Override
    public void prepare(final MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        this.mediaSource = mediaSource;
        if (resetPosition) {
            positionMs = 0;
        }
        // The library builds the timeline from the loaded media; this stub always reports one
        // seekable window, whatever the source.
        timeline = new Timeline() {
            @Override
            public int getWindowCount() {
                return 1;
            }

            @Override
            public Window getWindow(int windowIndex, Window window) {
                window.isSeekable = true;
                return window;
            }
        };
        loading = true;
        setState(STATE_BUFFERING);
        for (EventListener listener : listeners) {
            listener.onTimelineChanged(timeline, null, 0);
            listener.onLoadingChanged(true);
        }
        // Nothing is loaded: READY follows on the next main-looper turn. The step is dropped if
        // another source was prepared or stop ran first.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (SimpleExoPlayer.this.mediaSource == mediaSource && playbackState == STATE_BUFFERING) {
                    loading = false;
                    for (EventListener listener : listeners) {
                        listener.onLoadingChanged(false);
                    }
                    setState(STATE_READY);
                    for (VideoListener listener : videoListeners) {
                        // A fixed 16 by 9 size and a first-frame event are reported though nothing
                        // is drawn, unlike the library, which reports the real video's size.
                        listener.onVideoSizeChanged(16, 9, 0, 1f);
                        listener.onRenderedFirstFrame();
                    }
                }
            }
        });
    }

    private void setState(int state) {
        updatePosition();
        playbackState = state;
        if (state == STATE_READY && playWhenReady) {
            playingSinceMs = SystemClock.elapsedRealtime();
        }
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void updatePosition() {
        if (playingSinceMs >= 0) {
            final long now = SystemClock.elapsedRealtime();
            positionMs += now - playingSinceMs;
            playingSinceMs = playWhenReady && playbackState == STATE_READY ? now : -1;
        }
    }

    @Override
    public int getRendererType(int index) {
        // Renderer types follow a fixed order by index (0 video, 1 audio, the rest text), not the
        // renderers the library would build.
        return index == 0 ? C.TRACK_TYPE_VIDEO : index == 1 ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_TEXT;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            updatePosition();
            this.playWhenReady = playWhenReady;
            if (playWhenReady && playbackState == STATE_READY) {
                playingSinceMs = SystemClock.elapsedRealtime();
            } else if (!playWhenReady) {
                playingSinceMs = -1;
            }
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, playbackState);
            }
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean isPlayingAd() {
        return false;
    }

    @Override
    public void seekTo(long positionMs) {
        seekTo(0, positionMs);
    }

    @Override
    public void seekTo(int windowIndex, long positionMs) {
        // The window index is ignored, and the position is only clamped at zero.
        this.positionMs = Math.max(0, positionMs);
        if (playingSinceMs >= 0) {
            playingSinceMs = SystemClock.elapsedRealtime();
        }
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity(1);
            listener.onSeekProcessed();
        }
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        for (EventListener listener : listeners) {
            listener.onRepeatModeChanged(repeatMode);
        }
    }

    @Override
    public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        this.shuffle = shuffleModeEnabled;
        for (EventListener listener : listeners) {
            listener.onShuffleModeEnabledChanged(shuffleModeEnabled);
        }
    }

    @Override
    public void stop() {
        stop(false);
    }

    @Override
    public void stop(boolean reset) {
        updatePosition();
        playingSinceMs = -1;
        mediaSource = null;
        loading = false;
        if (reset) {
            positionMs = 0;
            timeline = Timeline.EMPTY;
        }
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        stop(true);
        listeners.clear();
        videoListeners.clear();
        textOutputs.clear();
        textureView = null;
    }

    @Override
    public long getCurrentPosition() {
        updatePosition();
        return positionMs;
    }

    @Override
    public long getDuration() {
        // This is always unset here, whereas the library gives the media's length once known.
        // Because the position just follows the clock, playback never reaches STATE_ENDED.
        return C.TIME_UNSET;
    }

    @Override
    public long getBufferedPosition() {
        return getCurrentPosition();
    }

    @Override
    public int getCurrentWindowIndex() {
        return 0;
    }

    @Override
    public Timeline getCurrentTimeline() {
        return timeline;
    }
}
