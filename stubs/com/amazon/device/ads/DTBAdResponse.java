/* Stand-in for Amazon Publisher Services header bidding (com.amazon.device.ads), an ad service that is not served or reachable here: the members the app calls, no bidding; every request answers NO_FILL. */
package com.amazon.device.ads;

public class DTBAdResponse {
}
