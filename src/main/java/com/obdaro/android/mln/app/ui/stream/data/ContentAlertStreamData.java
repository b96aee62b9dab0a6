package com.obdaro.android.mln.app.ui.stream.data;

import com.ixrotor.android.mln.streams.adapter.StreamData;
import com.obdaro.mlndata.content.uri.MlnUri;

/**
 * The front-page row that tells of unread push alerts and opens them; dismissing it removes it
 * until the front page puts it back.
 */
public class ContentAlertStreamData implements StreamData, StreamData.Spannable, StreamData.Removable {
    private final Remover remover;
    private final String id;
    public final MlnUri alertsUri;

    public ContentAlertStreamData(Remover remover, String id, MlnUri alertsUri) {
        this.remover = remover;
        this.id = id;
        this.alertsUri = alertsUri;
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
