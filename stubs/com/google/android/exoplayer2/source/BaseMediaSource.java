/* Stand-in for ExoPlayer 2.8-era API (com.google.android.exoplayer2), a media renderer not served at a matching version: keeps the player's state and calls its listeners, renders nothing. */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseMediaSource implements MediaSource {
    protected final CopyOnWriteArrayList<MediaSourceEventListener> eventListeners = new CopyOnWriteArrayList<>();
    protected final Uri uri;

    protected BaseMediaSource(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Handler ignored; these listeners are never called here.
     */
    public final void addEventListener(Handler handler, MediaSourceEventListener eventListener) {
        eventListeners.add(eventListener);
    }

    public final void removeEventListener(MediaSourceEventListener eventListener) {
        eventListeners.remove(eventListener);
    }
}
