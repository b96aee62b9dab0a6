package com.obdaro.android.mln.app.ui.homescreen;

import android.support.annotation.Nullable;

import com.obdaro.android.mln.ads.mediation.AdResponse;
import com.obdaro.android.mln.app.ui.stream.pushtopic.ScrollableData;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.google.common.base.Optional;
import com.ixrotor.android.mln.streams.adapter.StreamData;

import java.util.List;

/**
 * Capable of creating the stream section of data.  Implemented by concrete implementations
 *  possessing various styles
 *
 *  Looking to add a new style? Implement this interface!
 */
public interface SelectorStyle {

    /**
     * Builds the ordered home stream from the categories plus optional ad, weather and scrollable
     * strip. Each style returns an empty list for no categories and adds no optional entries then.
     */
    List<StreamData> getStreamList(List<Category> streamCategories,
                                   @Nullable ScrollableData scrollableData,
                                   Optional<AdResponse.Stream> frontPageAd,
                                   boolean isWeatherEnabled,
                                   MlnUri channelUri,
                                   StreamData.Remover adDeletionCallback);
}
