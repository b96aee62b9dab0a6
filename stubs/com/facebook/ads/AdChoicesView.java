/* Stand-in for Facebook Audience Network (com.facebook.ads), an ad service: the served 4.14.1 lacks AdListener.onLoggingImpression, which the app overrides. Only the called members; no ad server, so every load ends in onError with NO_FILL. */
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Shows no AdChoices icon.
 */
public class AdChoicesView extends LinearLayout {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
