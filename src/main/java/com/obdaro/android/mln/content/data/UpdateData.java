package com.obdaro.android.mln.content.data;

/**
 * One entry of the app update list: {"marketId": "1", "latestVersion": "4.33.0"}; market 1 is the
 * Play store.
 */
public class UpdateData {
    /**
     * Set only from parsed JSON; a missing key leaves its field null.
     */
    private String marketId;
    private String latestVersion;

    public String getMarketId() {
        return marketId;
    }

    public String getLatestVersion() {
        return latestVersion;
    }
}
