/* Stand-in for ExoPlayer 2.8-era API (com.google.android.exoplayer2), a media renderer not served at a matching version: keeps the player's state and calls its listeners, renders nothing. */
package com.google.android.exoplayer2.source.ads;

import android.net.Uri;
import android.view.ViewGroup;

import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;

public final class AdsMediaSource extends BaseMediaSource {
    public interface MediaSourceFactory {
        MediaSource createMediaSource(Uri uri);

        int[] getSupportedTypes();
    }

    public static final class AdLoadException extends IOException {
        public AdLoadException(Exception cause) {
            super(cause);
        }
    }

    private final MediaSource contentMediaSource;
    private final AdsLoader adsLoader;

    /**
     * The ad source factory and UI group are ignored; ExoPlayer's source plays ads through them.
     */
    public AdsMediaSource(MediaSource contentMediaSource, MediaSourceFactory adMediaSourceFactory, AdsLoader adsLoader, ViewGroup adUiViewGroup) {
        super(null);
        this.contentMediaSource = contentMediaSource;
        this.adsLoader = adsLoader;
    }

    /** the loader of the ads played before the content */
    public AdsLoader getAdsLoader() {
        return adsLoader;
    }

    public MediaSource getContentMediaSource() {
        return contentMediaSource;
    }
}
