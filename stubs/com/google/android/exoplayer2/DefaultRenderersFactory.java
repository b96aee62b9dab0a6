/* Stand-in for ExoPlayer 2.8-era API (com.google.android.exoplayer2), a media renderer not served at a matching version: keeps the player's state and calls its listeners, renders nothing. */
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory implements RenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;
    public static final int EXTENSION_RENDERER_MODE_ON = 1;
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    public DefaultRenderersFactory(Context context) {
    }

    /**
     * Both arguments are ignored; no renderers are built.
     */
    public DefaultRenderersFactory(Context context, int extensionRendererMode) {
    }
}
