/* Stand-in for the missing part of the content-recommendation widget SDK copy in com.cyratra.android (an ad service that cannot be had here): only the members the app calls. */
package com.cyratra.android.listeners;

public interface MediationEventListener {
    void onAdClicked();

    void onAdLeftApplication();

    void onAdOpened();

    void onAdClosed();

    void onAdFailedToLoad(String reason);

    void onAdLoaded();
}
