/*
 * Builds the home stream list for the tiles style: each category becomes an unflagged tile. Then
 * an optional front-page ad, a weather item and a scrollable item are inserted in that order, and
 * the index variable is reused for the category count, the weather slot and the scrollable slot.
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
public class TilesStyle implements SelectorStyle {
    private final boolean useWideScreenLayout;

    public TilesStyle(boolean useWideScreenLayout) {
        this.useWideScreenLayout = useWideScreenLayout;
    }

    private StreamData getContentData(int index, Category category) {
        return CategoryTileData.fromCategory(category, false);
    }

    private StreamData getWeatherData(MlnUri channelUri) {
        return new WeatherStreamData(channelUri, null, null);
    }

    private StreamData getFrontPageAd(AdResponse.Stream adStream) {
        Preconditions.checkNotNull(adStream);
        return adStream.getStreamData(!useWideScreenLayout);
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

        // The loop's count is no longer needed, so index now holds the weather slot: 4, or 5 after
        // a wide ad.
        index = 4;
        if (frontPageAd.isPresent()) {
            StreamData streamData = getFrontPageAd(frontPageAd.get());
            boolean isWide = StreamDataUtils.isWide(streamData);
            int adInsertIndex = getAdSlot(isWide);

            if (isWide) {
                index = 5;
            }

            StyleUtils.insertOrAppendStreamData(outList, streamData, adInsertIndex);
        }

        if (isWeatherEnabled) {
            StreamData streamData = getWeatherData(channelUri);
            StyleUtils.insertOrAppendStreamData(outList, streamData, index);
        }

        if (isWeatherEnabled) {
            // With 8 categories, a narrow ad and weather on, the list holds 10 items, 10 <= 7
            // fails, and the scrollable item goes at 7. With 2 categories and no ad it holds 3, so
            // it goes at 5.
            if (outList.size() <= index + 3) {
                index++;
            } else {
                index = index + 3;
            }
        }

        // Without weather, the scrollable item goes at the weather slot, 4 or 5.
        if (scrollableData != null && !scrollableData.getDataList().isEmpty()) {
            StyleUtils.insertOrAppendStreamData(outList, scrollableData, index);
        }

        return outList;
    }

    /**
     * A wide ad goes at 4 and a narrow one at 3, ahead of the weather slot either way.
     */
    private int getAdSlot(boolean isWide) {
        return isWide ? 4 : 3;
    }
}
