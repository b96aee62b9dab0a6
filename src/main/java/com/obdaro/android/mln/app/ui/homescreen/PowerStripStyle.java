/*
 * Builds the home stream list for the power-strip style. Every category becomes a tile flagged
 * true, any front-page ad is only logged and never shown, weather goes at slot 2, and the
 * scrollable item follows one or two slots after it.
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
import com.ixrotor.android.mln.streams.adapter.StreamData;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Concrete implementation of the {@link SelectorStyle}
 */
public class PowerStripStyle implements SelectorStyle {


    private StreamData getContentData(int index, Category category) {
        return CategoryTileData.fromCategory(category, true);
    }

    private StreamData getWeatherData(MlnUri channelUri) {
        return new WeatherStreamData(channelUri, null, null);
    }

    @Override
    public List<StreamData> getStreamList(List<Category> streamCategories, @Nullable ScrollableData scrollableData, Optional<AdResponse.Stream> frontPageAd, boolean isWeatherEnabled, MlnUri channelUri, StreamData.Remover remover) {
        // The remover argument is not used by this style.
        List<StreamData> outList = new ArrayList<>();

        if (streamCategories.isEmpty()) {
            return outList;
        }

        int index = 0;

        for (Category category : streamCategories) {
            outList.add(getContentData(index++, category));
        }

        if (frontPageAd.isPresent()) {
            Timber.d("Though front page ad was present, powerstrip style does not support so it will not be displayed");
        }

        // Without weather, the scrollable item goes at slot 2.
        int adSlot = 2;
        if (isWeatherEnabled) {
            StreamData streamData = getWeatherData(channelUri);
            int insertIndex = getWeatherSlot();
            StyleUtils.insertOrAppendStreamData(outList, streamData, insertIndex);
            adSlot = insertIndex;
        }

        int adInsertIndex = adSlot;

        if (isWeatherEnabled) {
            // With 3 categories the list holds 4 items after weather, and 4 <= 4 puts the
            // scrollable item at 3. With 5 categories it holds 6, so it goes at 4.
            if (outList.size() <= adSlot + 2) {
                adInsertIndex = adSlot + 1;
            } else {
                adInsertIndex = adSlot + 2;
            }
        }

        if (scrollableData != null && !scrollableData.getDataList().isEmpty()) {
            StyleUtils.insertOrAppendStreamData(outList, scrollableData, adInsertIndex);
        }

        return outList;
    }

    private int getWeatherSlot() {
        return 2;
    }
}
