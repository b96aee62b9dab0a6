/*
 * Serializable base for SDK features: it holds a fixed integer type, serialized as "type". It
 * returns that type as an int and, boxed, as a key. Subclasses choose the type through the
 * protected constructor.
 */
package com.cyratra.android.monitor;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SdkFeature implements Serializable{
    @SdkFeatureType
    @SerializedName("type")
    private final int sdkFeatureType;

    protected SdkFeature(@SdkFeatureType int sdkFeatureType) {
        this.sdkFeatureType = sdkFeatureType;
    }

    public int getSdkFeatureType() {
        return sdkFeatureType;
    }

    public Integer getKey(){
        return this.sdkFeatureType;
    }
}
