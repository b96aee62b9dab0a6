/*
 * Describes a featured section in a content stream. Its identity (id, URI, feed provider, base
 * category, and optional name, title and thumbnail) is fixed when it is built. The header and
 * story list are set afterwards, once their content is available. Builder.fromSubcategory fills
 * every identity field from one subcategory, and the item always reports itself as wide.
 */
package com.obdaro.android.mln.app.ui.stream.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.util.Subcategories;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.streams.adapter.StreamData;

import java.util.Collections;
import java.util.List;

public class FeaturedStreamData implements StreamData, StreamData.Spannable {

    private final String id;
    private final MlnUri uri;
    private final FeedPathProvider provider;
    private final Category baseCategory;
    @Nullable
    private final String name;
    @Nullable
    private final String title;
    @Nullable
    private final String thumbnail;

    /**
     * Stays null until setHeader is called with a header.
     */
    @Nullable
    Header header = null;

    /**
     * Never null: it starts empty, and setStoryList turns a null argument into an empty list.
     */
    @NonNull
    List<Story> storyList = Collections.emptyList();

    /**
     * Copies the builder's values once; later changes to that builder do not affect this object.
     */
    public FeaturedStreamData(Builder builder){
        this.id = builder.id;
        this.provider = builder.feedProvider;
        this.baseCategory = builder.category;
        this.uri = builder.navUri;
        this.name = builder.name;
        this.title = builder.title;
        this.thumbnail = builder.thumbnail;
    }

    public void setHeader(@Nullable Header header){
        this.header = header;
    }

    /**
     * A non-null list is copied into an ImmutableList, so later changes to the caller's list are
     * not seen here and getStoryList hands out a list that cannot be modified.
     * ImmutableList.copyOf throws if any element is null.
     */
    public void setStoryList(@Nullable List<Story> stories){
        if(null == stories){
            storyList = Collections.emptyList();
        } else {
            storyList = ImmutableList.copyOf(stories);
        }
    }

    @Nullable
    public Header getHeader(){
        return header;
    }

    @NonNull
    public List<Story> getStoryList(){
        return storyList;
    }

    @Override
    public String getId() {
        return id;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getThumbnail(){
        return thumbnail;
    }

    public Category getBaseCategory() {
        return baseCategory;
    }

    public FeedPathProvider getProvider() {
        return provider;
    }

    public MlnUri getUri() {
        return uri;
    }

    /**
     * Returns true whatever the content.
     */
    @Override
    public boolean isWide() {
        return true;
    }

    /**
     * Holds one story in the section. The title and uri are always passed in, while body and
     * imageUrl may be null.
     */
    public static class Story{
        public final String title;
        public final MlnUri uri;
        @Nullable
        public final String body;
        @Nullable
        public final String imageUrl;

        public Story(String title, MlnUri uri, @Nullable String body, @Nullable String imageUrl){
            this.title = title;
            this.uri = uri;
            this.body = body;
            this.imageUrl = imageUrl;
        }
    }

    /**
     * Holds the section's header link, title and background image; each field is marked as
     * possibly null.
     */
    public static class Header{
        @Nullable
        public final MlnUri uri;
        @Nullable
        public final String title;
        @Nullable
        public final String backgroundUrl;

        public Header(MlnUri uri, @Nullable String title, @Nullable String backgroundUrl){
            this.uri = uri;
            this.title = title;
            this.backgroundUrl = backgroundUrl;
        }
    }

    public static class Builder {

        private String id;
        private FeedPathProvider feedProvider;
        private Category category;
        private MlnUri navUri;
        @Nullable
        private String name;
        @Nullable
        private String title;
        @Nullable
        private String thumbnail;

        /**
         * Takes the four values every instance needs; name, title and thumbnail are optional and
         * are set through the chained setters.
         */
        public Builder(String id, FeedPathProvider feedProvider, Category category, MlnUri navUri) {
            this.id = id;
            this.feedProvider = feedProvider;
            this.category = category;
            this.navUri = navUri;
        }

        /**
         * Builds from a subcategory. Its id becomes the data id, the subcategory itself serves as
         * the feed path provider, its parent becomes the base category, and its URI comes from
         * Subcategories.getUri. The description is used as the title and the image URL as the
         * thumbnail.
         */
        public static Builder fromSubcategory(Subcategory subcategory) {
            final FeaturedStreamData.Builder builder = new FeaturedStreamData.Builder(subcategory.getId(), subcategory, subcategory.getParent(), Subcategories.getUri(subcategory));
            builder.setName(subcategory.getName())
                    .setTitle(subcategory.getDescription())
                    .setThumbnail(subcategory.getImageUrl());
            return builder;
        }

        /**
         * Each setter returns the same builder so calls can be chained.
         */
        public Builder setName(@Nullable String name) {
            this.name = name;
            return this;
        }

        public Builder setTitle(@Nullable String title) {
            this.title = title;
            return this;
        }

        public Builder setThumbnail(@Nullable String thumbnailUrl) {
            this.thumbnail = thumbnailUrl;
            return this;
        }

        public FeaturedStreamData build() {
            return new FeaturedStreamData(this);
        }
    }
}
