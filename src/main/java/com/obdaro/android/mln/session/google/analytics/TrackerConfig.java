/*
 * Holds one Google Analytics tracker's id and sampling rate, read by Gson from the keys "id" and
 * "sampling_rate".
 */
package com.obdaro.android.mln.session.google.analytics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TrackerConfig {
    @Expose
    @SerializedName("sampling_rate")
    private String mSamplingRate;
    @Expose
    @SerializedName("id")
    private String mTrackerId;

    public double getSamplingRate() {
        // A null or non-numeric rate falls back to 100.
        double d = 100d;
        try {
            d = Double.parseDouble(mSamplingRate);
        } catch (Exception e) {
        }
        return d;
    }

    public String getTrackerId() {
        return mTrackerId;
    }
}
