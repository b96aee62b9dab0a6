/* Stand-in for ExoPlayer 2.8-era API (com.google.android.exoplayer2), a media renderer not served at a matching version: keeps the player's state and calls its listeners, renders nothing. */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public class ExtractorMediaSource extends BaseMediaSource {
    private ExtractorMediaSource(Uri uri) {
        super(uri);
    }

    public static final class Factory {
        /**
         * dataSourceFactory is ignored; nothing is read.
         */
        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri);
        }
    }
}
