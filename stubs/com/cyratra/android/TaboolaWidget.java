/* Stand-in for the missing part of the content-recommendation widget SDK copy in com.cyratra.android (an ad service that cannot be had here): only the members the app calls. */
package com.cyratra.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.cyratra.android.listeners.MediationEventListener;

/**
 * The recommendation widget; with no recommendation server here, fetchContent reports that the
 * ad failed to load.
 */
public class TaboolaWidget extends FrameLayout {
    private String publisher;
    private String mode;
    private String placement;
    private String pageType;
    private String targetType;
    private String pageUrl;
    private String pageId;
    private boolean autoResizeHeight = true;
    private boolean interceptScroll = true;
    private MediationEventListener mediationEventListener;
    private boolean destroyed;

    public TaboolaWidget(Context context) {
        super(context);
    }

    public String getPublisher() { return publisher; }
    public void setPublisher(String publisher) { this.publisher = publisher; }
    public String getMode() { return mode; }
    public void setMode(String mode) { this.mode = mode; }
    public String getPlacement() { return placement; }
    public void setPlacement(String placement) { this.placement = placement; }
    public String getPageType() { return pageType; }
    public void setPageType(String pageType) { this.pageType = pageType; }
    public String getTargetType() { return targetType; }
    public void setTargetType(String targetType) { this.targetType = targetType; }
    public String getPageUrl() { return pageUrl; }
    public void setPageUrl(String pageUrl) { this.pageUrl = pageUrl; }
    public String getPageId() { return pageId; }
    public void setPageId(String pageId) { this.pageId = pageId; }
    public boolean isAutoResizeHeight() { return autoResizeHeight; }
    public void setAutoResizeHeight(boolean autoResizeHeight) { this.autoResizeHeight = autoResizeHeight; }
    public boolean isInterceptScroll() { return interceptScroll; }
    public void setInterceptScroll(boolean interceptScroll) { this.interceptScroll = interceptScroll; }
    public MediationEventListener getMediationEventListener() { return mediationEventListener; }
    public void setMediationEventListener(MediationEventListener listener) { this.mediationEventListener = listener; }

    /**
     * fetchContent loads nothing here. It posts onAdFailedToLoad to the main looper, skipped if
     * destroy ran first, whereas the library's widget requests recommendations from its server.
     */
    public void fetchContent() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && mediationEventListener != null) {
                    mediationEventListener.onAdFailedToLoad("No recommendation server");
                }
            }
        });
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void destroy() {
        destroyed = true;
        mediationEventListener = null;
    }
}
