/* Stand-in for Facebook Audience Network (com.facebook.ads), an ad service: the served 4.14.1 lacks AdListener.onLoggingImpression, which the app overrides. Only the called members; no ad server, so every load ends in onError with NO_FILL. */
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    private NativeAd nativeAd;

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only keeps the ad; draws nothing.
     */
    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
