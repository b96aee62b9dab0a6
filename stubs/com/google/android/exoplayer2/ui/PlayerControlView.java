/* Stand-in for ExoPlayer 2.8-era API (com.google.android.exoplayer2), a media renderer not served at a matching version: keeps the player's state and calls its listeners, renders nothing. */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.Player;

/**
 * The playback controls over a video: shown and hidden, they drive the player through the
 * control dispatcher.
 */
public class PlayerControlView extends FrameLayout {
    public static final int DEFAULT_SHOW_TIMEOUT_MS = 5000;

    private Player player;
    private ControlDispatcher controlDispatcher = new DefaultControlDispatcher();
    private int showTimeoutMs = DEFAULT_SHOW_TIMEOUT_MS;
    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public PlayerControlView(Context context) {
        this(context, null);
    }

    public PlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The exo_play and exo_pause views of the controls layout start and pause the player. */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        wire("exo_play", true);
        wire("exo_pause", false);
    }

    private void wire(String idName, final boolean playWhenReady) {
        View button = findViewById(getResources().getIdentifier(idName, "id", getContext().getPackageName()));
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (player != null) {
                        controlDispatcher.dispatchSetPlayWhenReady(player, playWhenReady);
                    }
                }
            });
        }
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public void setControlDispatcher(ControlDispatcher controlDispatcher) {
        this.controlDispatcher = controlDispatcher == null ? new DefaultControlDispatcher() : controlDispatcher;
    }

    public int getShowTimeoutMs() {
        return showTimeoutMs;
    }

    public void setShowTimeoutMs(int showTimeoutMs) {
        this.showTimeoutMs = showTimeoutMs;
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        setVisibility(VISIBLE);
        removeCallbacks(hideAction);
        if (showTimeoutMs > 0) {
            postDelayed(hideAction, showTimeoutMs);
        }
    }

    /**
     * Unlike ExoPlayer, no visibility listener is told when the controls are hidden.
     */
    public void hide() {
        removeCallbacks(hideAction);
        setVisibility(GONE);
    }

    /**
     * Play, pause and play/pause keys change playWhenReady; other keys are not handled.
     */
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        if (player == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        // This stub handles only the three play and pause keys. ExoPlayer's control view also
        // handles fast forward, rewind, next and previous.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return controlDispatcher.dispatchSetPlayWhenReady(player, !player.getPlayWhenReady());
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return controlDispatcher.dispatchSetPlayWhenReady(player, true);
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return controlDispatcher.dispatchSetPlayWhenReady(player, false);
            default:
                return false;
        }
    }
}
