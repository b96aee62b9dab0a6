/*
 * Builds the home stream list for the highlighter style: every category becomes a tile, with only
 * the first one flagged. An optional front-page ad, a weather item and a scrollable item are then
 * inserted in that order, so each position refers to the list as the earlier inserts left it.
 */
package com.obdaro.android.mln.app.ui.homescreen;

import android.support.annotation.Nullable;

import com.obdaro.android.mln.ads.mediation.AdResponse;
import com.obdaro.android.mln.app.ui.stream.data.CategoryTileData;
import com.obdaro.android.mln.app.ui.stream.data.WeatherStreamData;
import com.obdaro.android.mln.app.ui.stream.pushtopic.ScrollableData;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.ixrotor.android.mln.streams.adapter.StreamData;
import com.ixrotor.android.mln.streams.util.StreamDataUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Concrete implementation of {@link SelectorStyle}
 */
public class HighlighterStyle implements SelectorStyle {

    private final boolean useWideScreenLayout;

    public HighlighterStyle(boolean useWideScreenLayout) {
        this.useWideScreenLayout = useWideScreenLayout;
    }

    private StreamData getContentData(int position, Category category) {
        // Only the first category's tile gets the true flag.
        return CategoryTileData.fromCategory(category, position == 0);
    }

    private StreamData getWeatherData(MlnUri channelUri) {
        return new WeatherStreamData(channelUri, null, null);
    }

    private StreamData getFrontPageAd(AdResponse.Stream adStream) {
        Preconditions.checkNotNull(adStream);
        return adStream.getStreamData(!useWideScreenLayout);
    }

    /**
     * A wide ad goes at 3 and a narrow one at 2.
     */
    private int getAdSlot(boolean isWideAd) {
        return isWideAd ? 3 : 2;
    }

    @Override
    public List<StreamData> getStreamList(List<Category> streamCategories, @Nullable ScrollableData scrollableData, Optional<AdResponse.Stream> frontPageAd, boolean isWeatherEnabled, MlnUri channelUri, StreamData.Remover remover) {
        List<StreamData> outList = new ArrayList<>();

        if (streamCategories.isEmpty()) {
            return outList;
        }

        int index = 0;

        for (Category category : streamCategories) {
            outList.add(getContentData(index++, category));
        }

        // Weather defaults to slot 3 and moves to 4 after a wide ad, which sits at 3.
        int insertIndex = 3;

        if (frontPageAd.isPresent()) {
            StreamData streamData = getFrontPageAd(frontPageAd.get());
            boolean isWideAd = StreamDataUtils.isWide(streamData);

            int adInsertIndex = getAdSlot(isWideAd);

            if (isWideAd) {
                insertIndex = 4;
            }

            StyleUtils.insertOrAppendStreamData(outList, streamData, adInsertIndex);
        }

        if (isWeatherEnabled) {
            StreamData streamData = getWeatherData(channelUri);
            StyleUtils.insertOrAppendStreamData(outList, streamData, insertIndex);
        }

        int adSlot = insertIndex;
        if (isWeatherEnabled) {
            // With 6 categories, a narrow ad and weather on, the list holds 8 items, 8 <= 6 fails,
            // and the scrollable item goes at 6. With 1 category and no ad it holds 2, so it goes
            // at 4.
            if (outList.size() <= insertIndex + 3) {
                adSlot = insertIndex + 1;
            } else {
                adSlot = insertIndex + 3;
            }
        }

        // Without weather, the scrollable item goes at the weather slot, 3 or 4.
        if (scrollableData != null && !scrollableData.getDataList().isEmpty()) {
            StyleUtils.insertOrAppendStreamData(outList, scrollableData, adSlot);
        }

        return outList;
    }
}
