/* Stand-in for Facebook Audience Network (com.facebook.ads), an ad service: the served 4.14.1 lacks AdListener.onLoggingImpression, which the app overrides. Only the called members; no ad server, so every load ends in onError with NO_FILL. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

public class NativeAd implements Ad {
    private final String placementId;
    private AdListener listener;
    private View registered;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public String getId() {
        return placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(NativeAd.this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill"));
                }
            }
        });
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    /**
     * Only records the view; no click or impression callback ever fires here.
     */
    public void registerViewForInteraction(View view, List<View> clickableViews) {
        registered = view;
    }

    public void unregisterView() {
        registered = null;
    }
}
