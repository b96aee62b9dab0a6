package com.obdaro.android.mln.app.ui.homescreen;

import com.ixrotor.android.mln.streams.adapter.StreamData;

import java.util.List;

/**
 * Helpers shared by the front-page styles.
 */
public enum StyleUtils {
    ;

    /**
     * Puts the item at the index, or at the end when the list is shorter than that.
     */
    public static void insertOrAppendStreamData(List<StreamData> list, StreamData data, int index) {
        if (index >= 0 && index <= list.size()) {
            list.add(index, data);
        } else {
            list.add(data);
        }
    }
}
