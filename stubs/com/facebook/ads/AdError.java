/* Stand-in for Facebook Audience Network (com.facebook.ads), an ad service: the served 4.14.1 lacks AdListener.onLoggingImpression, which the app overrides. Only the called members; no ad server, so every load ends in onError with NO_FILL. */
package com.facebook.ads;

public class AdError {
    public static final int NO_FILL_ERROR_CODE = 1001;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
