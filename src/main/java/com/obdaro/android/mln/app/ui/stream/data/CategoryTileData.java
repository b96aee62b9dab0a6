package com.obdaro.android.mln.app.ui.stream.data;

import android.support.annotation.Nullable;

import com.ixrotor.android.mln.streams.adapter.StreamData;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.uri.MlnUri;

/**
 * A front-page tile that opens a category: its name, the image of its first subcategory that has
 * one, and whether it spans the row (a flexible tile may be widened to fill a row).
 */
public class CategoryTileData implements StreamData, StreamData.Flexible {
    public static final String TAG = "CategoryTileData";

    public final Category category;
    public final MlnUri uri;
    @Nullable public final String imageUrl;
    private boolean wide;

    private CategoryTileData(Category category, @Nullable String imageUrl, boolean wide) {
        this.category = category;
        this.uri = new MlnNavUri(category.getId());
        this.imageUrl = imageUrl;
        this.wide = wide;
    }

    public static CategoryTileData fromCategory(Category category, boolean wide) {
        String imageUrl = null;
        for (Subcategory subcategory : category.getSubcategories()) {
            imageUrl = subcategory.getImageUrl() != null ? subcategory.getImageUrl() : subcategory.getDefaultImage();
            if (imageUrl != null) {
                break;
            }
        }
        return new CategoryTileData(category, imageUrl, wide);
    }

    @Override
    public String getId() {
        return TAG + ":" + category.getId();
    }

    @Override
    public boolean isWide() {
        return wide;
    }

    @Override
    public boolean isFlexible() {
        return true;
    }

    @Override
    public void setWide(boolean wide) {
        this.wide = wide;
    }
}
