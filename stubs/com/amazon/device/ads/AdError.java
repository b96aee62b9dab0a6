/* Stand-in for Amazon Publisher Services header bidding (com.amazon.device.ads), an ad service that is not served or reachable here: the members the app calls, no bidding; every request answers NO_FILL. */
package com.amazon.device.ads;

public class AdError {
    public enum ErrorCode {
        NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
    }

    private final ErrorCode code;
    private final String message;

    public AdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
