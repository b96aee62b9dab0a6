/*
 * Builds the home stream list for the featured-stories style. The first category becomes a
 * featured item built from one of its subcategories, and each later category becomes a plain tile.
 * An optional front-page ad, a weather item and a scrollable item are then inserted at positions
 * that depend on one another: a wide ad moves weather up one slot, and the scrollable item goes
 * one or three slots after weather depending on how many items remain.
 */
package com.obdaro.android.mln.app.ui.homescreen;

import android.support.annotation.Nullable;

import com.obdaro.android.mln.ads.mediation.AdResponse;
import com.obdaro.android.mln.app.ui.stream.data.CategoryTileData;
import com.obdaro.android.mln.app.ui.stream.data.FeaturedStreamData;
import com.obdaro.android.mln.app.ui.stream.data.WeatherStreamData;
import com.obdaro.android.mln.app.ui.stream.pushtopic.ScrollableData;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.mlndata.content.util.Subcategories;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.ixrotor.android.mln.streams.adapter.StreamData;
import com.ixrotor.android.mln.streams.util.StreamDataUtils;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Func1;

/**
 * Concrete implementation of the {@link SelectorStyle}
 */
public class FeaturedStyle implements SelectorStyle {
    /**
     * The ad stream is asked for its data with the negation of this flag.
     */
    private final boolean useWideScreenLayout;

    public FeaturedStyle(boolean useWideScreenLayout) {
        this.useWideScreenLayout = useWideScreenLayout;
    }

    private StreamData getContentData(int index, Category category) {
        // Only the first category, at index 0, becomes a featured item.
        if (index > 0) {
            return CategoryTileData.fromCategory(category, false);
        } else {

            Subcategory featuredSubcat = findFeaturedSubcat(category);

            if (featuredSubcat == null) {
                // Safe because findFeaturedSubcat has already rejected an empty subcategory list.
                featuredSubcat = category.getSubcategories().get(0);
            }

            return FeaturedStreamData.Builder.fromSubcategory(featuredSubcat).build();
        }
    }

    @Nullable
    private Subcategory findFeaturedSubcat(Category category) {
        final List<Subcategory> subcategories = category.getSubcategories();
        Preconditions.checkArgument(!subcategories.isEmpty(), "Category must have at least one subcategory");

        final Func1<Subcategory, Boolean> filter = Subcategories.getTypeFilter(SubcategoryType.ARTICLE_STREAM, SubcategoryType.ARTICLE);

        final Optional<Subcategory> value = FluentIterable.from(subcategories)
                .filter(RxDataUtils.filterAsPredicate(filter))
                .first();

        return value.orNull();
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

        // An empty category list yields an empty list, so no ad, weather or scrollable item is
        // shown.
        if (streamCategories.isEmpty()) {
            return outList;
        }

        int i = 0;
        for (Category category : streamCategories) {
            outList.add(getContentData(i++, category));
        }

        // Without an ad, weather goes right after the featured item.
        int weatherInsertIndex = 1;

        if (frontPageAd.isPresent()) {
            StreamData adData = getFrontPageAd(frontPageAd.get());

            int adCopyInsertIndex = 2;
            // A wide ad takes slot 1 and pushes weather to 2, while a narrow ad takes slot 2 and
            // weather goes to 3.
            if (StreamDataUtils.isWide(adData)) {
                adCopyInsertIndex = 1;
                weatherInsertIndex = 2;
            } else {
                weatherInsertIndex = 3;
            }
            StyleUtils.insertOrAppendStreamData(outList, adData, adCopyInsertIndex);
        }

        int featuresInsertIndex = weatherInsertIndex;

        if (isWeatherEnabled) {
            StreamData weatherData = getWeatherData(channelUri);

            StyleUtils.insertOrAppendStreamData(outList, weatherData, weatherInsertIndex);

            // The scrollable item goes three slots after weather unless few items follow it. With
            // 5 categories, no ad and weather on, the list has 6 items and 6 <= 4 fails, so it
            // goes at 4. With 2 categories it has 3 items, so it goes at 2.
            if (outList.size() <= weatherInsertIndex + 3) {
                featuresInsertIndex = weatherInsertIndex + 1;
            } else {
                featuresInsertIndex = weatherInsertIndex + 3;
            }
        }

        // Without weather, the scrollable item takes the slot weather would have used.
        if (scrollableData != null && !scrollableData.getDataList().isEmpty()) {
            StyleUtils.insertOrAppendStreamData(outList, scrollableData, featuresInsertIndex);
        }

        return outList;
    }
}
