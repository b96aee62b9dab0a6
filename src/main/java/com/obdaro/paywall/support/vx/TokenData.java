package com.obdaro.paywall.support.vx;

import com.google.gson.annotations.SerializedName;

/**
 * The token service's answer to a code: code 0 with the access token, or an error code.
 */
class TokenData {
    /**
     * A missing "code" field reads as 0, the same value as success.
     */
    @SerializedName("code") int code;
    @SerializedName("access_token") String accessToken;
}
