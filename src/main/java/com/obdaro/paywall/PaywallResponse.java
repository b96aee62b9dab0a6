package com.obdaro.paywall;

/**
 * The paywall's answer for one article.
 */
public class PaywallResponse {
    /**
     * ALLOWED and DENIED_BY_METER leave the meter as it was. Only ALLOWED_BY_METER uses up a slot.
     */
    public enum Result {
        /** read before in this period, or the reader is signed in */
        ALLOWED,
        /** counted by the meter, which had room */
        ALLOWED_BY_METER,
        /** the meter is full */
        DENIED_BY_METER
    }

    private final Result requestResult;

    public PaywallResponse(Result requestResult) {
        this.requestResult = requestResult;
    }

    public Result getRequestResult() {
        return requestResult;
    }
}
