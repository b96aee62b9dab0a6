/*
 * A MOBILE_LOADER feature carrying a loader URL, which Gson serializes under "mobileLoader" beside
 * the inherited "type" field.
 */
package com.cyratra.android.monitor;

import com.google.gson.annotations.SerializedName;

public class MobileLoaderChange extends SdkFeature {

    @SerializedName("mobileLoader")
    private String mobileLoaderUrl;

    public MobileLoaderChange(String mobileLoaderUrl) {
        super(SdkFeatureType.MOBILE_LOADER);
        this.mobileLoaderUrl = mobileLoaderUrl;
    }

    public String getMobileLoaderUrl() {
        return mobileLoaderUrl;
    }
}
