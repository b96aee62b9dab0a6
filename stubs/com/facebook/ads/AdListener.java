/* Stand-in for Facebook Audience Network (com.facebook.ads), an ad service: the served 4.14.1 lacks AdListener.onLoggingImpression, which the app overrides. Only the called members; no ad server, so every load ends in onError with NO_FILL. */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
