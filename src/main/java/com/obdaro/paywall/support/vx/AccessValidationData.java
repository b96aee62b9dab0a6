package com.obdaro.paywall.support.vx;

import com.google.gson.annotations.SerializedName;

/**
 * The access service's answer: whether the reader has access, and who the reader is.
 */
class AccessValidationData {
    @SerializedName("access") AccessData accessData;

    static class AccessData {
        @SerializedName("granted") boolean granted;
        @SerializedName("user") User.UserData userData;
    }
}
