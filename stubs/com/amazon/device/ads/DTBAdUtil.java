/* Stand-in for Amazon Publisher Services header bidding (com.amazon.device.ads), an ad service that is not served or reachable here: the members the app calls, no bidding; every request answers NO_FILL. */
package com.amazon.device.ads;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

import java.util.Collections;
import java.util.Map;

public class DTBAdUtil {
    /**
     * Gives a bare builder with no bid targeting added.
     */
    public static PublisherAdRequest.Builder createPublisherAdRequestBuilder(DTBAdResponse response) {
        return new PublisherAdRequest.Builder();
    }

    public static Map<String, String> getVideoAdsRequestCustomParams(DTBAdResponse response) {
        return Collections.emptyMap();
    }
}
