/*
 * Fires one viewable impression per ad once its view has been on screen enough, for long enough.
 * startAdPlacementTrackingOnView registers a view and its data, keyed by the data's hashCode. A
 * scroll listener on the container then checks every tracked view on each scroll change: it
 * computes the visible percentage, compares it with the ad's SysInfo ratio and delay, and starts,
 * resumes or pauses a ViewabilityTimer. firePrimaryImpression moves the key from the tracked map
 * to the fired set and loads a hidden pixel, plus optional third-party tags, into an offscreen
 * WebView.
 */
package net.sydalor.sdk;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class NativoTracker {
    /**
     * Never added to a layout; it only loads impression HTML, and it is built on the application
     * context rather than the container's context.
     */
    private WebView wv;
    private ConcurrentHashMap<Integer, TrackedAd> trackedAds = new ConcurrentHashMap<>();
    /**
     * Hash codes of ads whose impression has fired. startAdPlacementTrackingOnView checks this
     * set, so an ad that has already fired is not registered again.
     */
    private ConcurrentSkipListSet<Integer> firedAdHashes = new ConcurrentSkipListSet<>();
    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    public NativoTracker(ViewGroup viewContainer){
        wv = new WebView(viewContainer.getContext().getApplicationContext());
        wv.getSettings().setJavaScriptEnabled(true);

        final NativoTracker tracker = this;
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                // Runs on every scroll change of the container, with one pass over the ads tracked
                // at that moment.
                for (TrackedAd nad : tracker.trackedAds.values()){//perform this check on all ads represented by this tracker
                    final View v = nad.view;
                    // isShown is false when the view or any ancestor is hidden. The running
                    // countdown is canceled only if the timer is not already paused, and the timer
                    // is then marked paused.
                    if(v.isShown() == false){//if the view is not being shown we need to pause the timer
                        ViewabilityTimer viewTimer = nad.timer;
                        if(viewTimer != null) {
                            NativoSDK.logDebug("Timer paused.");
                            if (!viewTimer.paused && viewTimer.countDownTimer != null) {
                                viewTimer.countDownTimer.cancel();
                            }
                            viewTimer.paused = true;
                        }
                        continue;//continue to the next ad in the for loop
                    }
                    Rect bounds = new Rect();
                    boolean partlyVisible = v.getLocalVisibleRect(bounds);
                    // For example, a 200x100 view whose visible rect is 200x50 gives 10000 of
                    // 20000 pixels, so v_ratio is 50. When getLocalVisibleRect reports nothing
                    // visible, the visible area is 0.
                    int visibleArea = partlyVisible ? (bounds.right - bounds.left) * (bounds.bottom - bounds.top) : 0;
                    int totalArea = v.getWidth() * v.getHeight();
                    int v_ratio = 100; //default to 100%
                    // A zero-size view, such as one not yet laid out, counts as 100 percent
                    // visible, and the division by zero is avoided.
                    if(totalArea != 0){
                        float v_ratioDecimal = (float) visibleArea / ((float) totalArea);
                        v_ratio = (int) (v_ratioDecimal * 100);
                    }
                    NativoSDK.logDebug("Ad Visible Area: " + v_ratio + "%");
                    // v_ratio is truncated, so 49.9 percent is compared as 49.
                    if(v_ratio >= nad.adData.sysInfo.viewableRatio){
                        if(nad.adData.sysInfo.viewableDelay == 0){//immediate fire
                            firePrimaryImpression(nad.adData);
                        }else{//start or resume the delay timer; the impression fires when it runs out
                            if(nad.timer == null) {
                                NativoSDK.logDebug("A timer created with delay: " + nad.adData.sysInfo.viewableDelay / 1000 + " seconds");
                                // Created once per tracked ad, and it keeps the ad so that
                                // onFinish can fire for it. Both timing arguments are the
                                // configured delay, which the log line treats as milliseconds.
                                nad.timer = new ViewabilityTimer(
                                        nad.adData.sysInfo.viewableDelay,
                                        nad.adData.sysInfo.viewableDelay,
                                        nad) {
                                    @Override
                                    void onFinish() {
                                        firePrimaryImpression(this.trackedAd.adData);
                                    }
                                };
                            }else{
                                NativoSDK.logDebug("Timer resumed.");
                            }
                            // resume is called on every qualifying scroll event, for a new timer
                            // and an existing one alike.
                            nad.timer.resume();
                        }
                    }else{//if we're no longer in view we need to pause any active timer
                        ViewabilityTimer viewTimer = nad.timer;
                        if(viewTimer != null) {
                            NativoSDK.logDebug("Timer paused.");
                            if (!viewTimer.paused && viewTimer.countDownTimer != null) {
                                viewTimer.countDownTimer.cancel();
                            }
                            viewTimer.paused = true;
                        }
                    }

                }
            }
        };//end onScrollChangedListener

        viewContainer.getViewTreeObserver()
                .addOnScrollChangedListener(scrollListener);

    }//end Constructor

    public void startAdPlacementTrackingOnView(View view, NativoAdData data){
        //see if we've already tracked it, don't re-track it.
        if(firedAdHashes.contains(data.hashCode())) {
            NativoSDK.logDebug("Ad has already been tracked. Aborting start.");
            return;
        }else{
            NativoSDK.logDebug("Started tracking new ad.");
            //If the tracking has not been fired we should enable tracking for it
            //create the new TrackedAd
            TrackedAd nAd = new TrackedAd(view, data);
            // Registering the same data again replaces the earlier entry, including its view and
            // timer.
            trackedAds.put(data.hashCode(),nAd);
        }
    }
    public void setContainer(final ViewGroup viewContainer){
    }

    void firePrimaryImpression(NativoAdData data){
        // The set is updated and the entry removed before the URL check, so an ad with no tracking
        // URL is also not tracked again.
        firedAdHashes.add(data.hashCode());
        trackedAds.remove(data.hashCode());
        // Ads with content use the viewable CPM pixel; placements without an ad fall back to the
        // viewable inventory tracking URL.
        String trackingUrlString =  data.isAdContentAvailable ? data.vCpmImpressionPixelUrl : data.viewableInventoryTrackingUrl;

        if(trackingUrlString == null || trackingUrlString.isEmpty()){
            NativoSDK.logDebug("Could not fire primary impression. Tracking URL is null");
            return;
        }

        String thirdPartyTagsString = data.isViewableImpression ? data.primaryImpThirdPartyTags : "";

        // The pixel URL is HTML-escaped inside the img src, while the third-party tags are
        // inserted as raw HTML, so their scripts run in the JavaScript-enabled WebView.
        final String html = "<html><body>" +
                thirdPartyTagsString +
                "<img src='" + TextUtils.htmlEncode(trackingUrlString) + "' height='1' width='1' style='display:none'>" +
                "</body></html>";

        String additionalLogMsg = "Primary impression tracking" +
                (thirdPartyTagsString.length() > 0 ? "and third party tags" : "") +" fired";
        NativoSDK.logDebug(additionalLogMsg);
        // The permanent link serves as the base URL against which relative URLs in the HTML
        // resolve.
        wv.loadDataWithBaseURL(data.permanentLink, html, "text/html", "UTF-8", null);
    }

    /**
     * Holds a tracked view, its data and a lazily created viewability timer; the timer field is
     * set only by the scroll listener.
     */
    static final class TrackedAd{
        View view;
        NativoAdData adData;
        ViewabilityTimer timer;
        TrackedAd(View view, NativoAdData adData){
          this.view = view;
          this.adData = adData;
        }//end TrackedAd Constructor
    }//end TrackedAd
}//end NativoTracker
