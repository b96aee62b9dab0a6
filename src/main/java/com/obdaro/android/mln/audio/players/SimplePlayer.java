package com.obdaro.android.mln.audio.players;

/**
 * An audio player as the media session drives it.
 */
public interface SimplePlayer {
    enum State {
        IDLE, LOADING, PLAYING, PAUSED, ENDED, ERROR
    }

    /**
     * Called on each change of State.
     */
    interface Listener {
        void onPlayerStateChanged(State state);
    }

    void setListener(Listener listener);

    /**
     * Starts loading the uri (a stream or a playlist); with resume it plays once loaded.
     */
    void load(String uri, boolean resume);

    void play();

    void pause();

    void stop();

    void seek(long positionMs);

    /** lowers the volume while another app speaks, or restores it */
    void duck(boolean duck);

    void release();

    boolean isSeekable();

    /**
     * Duration and position are in milliseconds, like the argument of seek.
     */
    long getDurationMs();

    long getPositionMs();

    State getState();
}
