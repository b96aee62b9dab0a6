package com.obdaro.android.mln.app.ui.stream.data;

import com.ixrotor.android.mln.streams.adapter.StreamData;

/**
 * The front-page row for the app's live alert (LIVE_TILE_URL); dismissing it removes it until the
 * front page puts it back.
 */
public class LiveTileStreamData implements StreamData, StreamData.Spannable, StreamData.Removable {
    private final Remover remover;
    private final String id;

    public LiveTileStreamData(Remover remover, String id) {
        this.remover = remover;
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isWide() {
        return true;
    }

    @Override
    public void removeSelf() {
        remover.remove(this);
    }
}
