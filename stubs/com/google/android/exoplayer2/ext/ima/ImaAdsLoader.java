/* Stand-in for ExoPlayer 2.8-era API (com.google.android.exoplayer2), a media renderer not served at a matching version: keeps the player's state and calls its listeners, renders nothing. */
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.source.ads.AdsLoader;

/**
 * The IMA ad loader of a VAST tag; with no renderer here no ad plays.
 */
public final class ImaAdsLoader implements AdsLoader {
    public static final class Builder {
        private AdEvent.AdEventListener listener;

        public Builder(Context context) {
        }

        public Builder setAdEventListener(AdEvent.AdEventListener listener) {
            // Kept but never called; no ad events fire.
            this.listener = listener;
            return this;
        }

        public ImaAdsLoader buildForAdTag(Uri adTagUri) {
            return new ImaAdsLoader(adTagUri);
        }
    }

    private final Uri adTagUri;

    private ImaAdsLoader(Uri adTagUri) {
        this.adTagUri = adTagUri;
    }

    public Uri getAdTagUri() {
        return adTagUri;
    }

    @Override
    public void release() {
    }
}
