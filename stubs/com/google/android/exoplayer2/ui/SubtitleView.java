/* Stand-in for ExoPlayer 2.8-era API (com.google.android.exoplayer2), a media renderer not served at a matching version: keeps the player's state and calls its listeners, renders nothing. */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.exoplayer2.text.TextOutput;

public final class SubtitleView extends View implements TextOutput {
    public SubtitleView(Context context) {
        this(context, null);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private java.util.List<?> cues;

    /** the captions to show; null shows none */
    public void setCues(java.util.List<?> cues) {
        this.cues = cues;
        invalidate();
    }

    /**
     * Empty here; ExoPlayer reads the system caption style.
     */
    public void setUserDefaultStyle() {
    }

    public void setUserDefaultTextSize() {
    }
}
