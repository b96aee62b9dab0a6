/*
 * Fetches content endpoints through an OkNetwork and turns the responses into domain objects. Each
 * method requests a URL and parses the body into a data class with OkUtil.responseAsType. Settings
 * are then expanded through BaseAppSetting, and categories are passed through a CategoryConverter.
 * Articles come from every path of a FeedPathProvider: each feed item becomes a BaseArticle, and
 * an item that throws IllegalArgumentException is logged and skipped.
 */
package com.obdaro.mlndata.content.warden;

import com.obdaro.mlndata.content.AppSetting;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentSource;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.data.CategoryData;
import com.obdaro.mlndata.content.data.ContentStructureData;
import com.obdaro.mlndata.content.data.FeedData;
import com.obdaro.mlndata.content.data.PushInfo;
import com.obdaro.mlndata.content.data.RawArticleContainer;
import com.obdaro.mlndata.content.data.SettingsData;
import com.obdaro.mlndata.content.impl.BaseAppSetting;
import com.obdaro.mlndata.content.impl.BaseArticle;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

import rx.Observable;
import rx.functions.Func1;

public class MlnContentSource implements ContentSource {

    /**
     * Expands one parsed settings document into a stream of individual settings.
     */
    private static final Func1<SettingsData,Observable<AppSetting>> MAP_SETTINGS = new Func1<SettingsData, Observable<AppSetting>>() {
        @Override
        public Observable<AppSetting> call(SettingsData settingsData) {
            return Observable.from(BaseAppSetting.parseSettingsData(settingsData));
        }
    };
    /**
     * Emits each raw category of the content structure so that the converter can filter and
     * convert it.
     */
    private static final Func1<ContentStructureData,Observable<CategoryData>> EXTRACT_CATEGORIES = new Func1<ContentStructureData, Observable<CategoryData>>() {
        @Override
        public Observable<CategoryData> call(ContentStructureData contentStructureData) {
            return Observable.from(contentStructureData.getCategories());
        }
    };

    private final OkNetwork network;
    private final CategoryConverter categoryConverter;

    public MlnContentSource(OkNetwork network) {
        // The default converter applies no filters, so every category and subcategory is kept.
        this(network, CategoryConverter.DEFAULT_CONVERTER);
    }

    public MlnContentSource(OkNetwork network, CategoryConverter converter) {
        this.network = network;
        this.categoryConverter = converter;
    }

    @Override
    public Observable<AppSetting> getSettings(String url) {
        return network.getUrl(url)
                .compose(OkUtil.responseAsType(SettingsData.class))
                .flatMap(MAP_SETTINGS);
    }

    @Override
    public Observable<Category> getCategories(String url) {
        return network.getUrl(url)
                .compose(OkUtil.responseAsType(ContentStructureData.class))
                .flatMap(EXTRACT_CATEGORIES)
                .compose(categoryConverter);
    }

    @Override
    public Observable<Category> getCategories(String url, CategoryConverter converter) {
        return network.getUrl(url)
                .compose(OkUtil.responseAsType(ContentStructureData.class))
                .flatMap(EXTRACT_CATEGORIES)
                .compose(converter);
    }

    @Override
    public Observable<Article> getContent(final FeedPathProvider mlnFeedPathProvider) {
        // Each feed path is fetched separately and flatMap merges the results, so articles from
        // different paths may interleave.
        return Observable.from(mlnFeedPathProvider.getPaths())
                .flatMap(new Func1<String, Observable<Article>>() {
                    @Override
                    public Observable<Article> call(final String url) {
                        // Feed responses use the custom GSON, while the settings and category
                        // responses use responseAsType without one.
                        return network.getUrl(url)
                                .compose(OkUtil.responseAsType(GsonHolder.GSON, FeedData.class))
                                .flatMap(CONVERT_TO_ARTICLES(url, mlnFeedPathProvider.getPushInfo()));
                    }
                });
    }

    /**
     * Builds the per-feed parser; the feed URL and push info are stamped onto every article that
     * feed produces.
     */
    private static Func1<FeedData, Observable<Article>> CONVERT_TO_ARTICLES(final String url, @Nullable final PushInfo push) {
        return new Func1<FeedData, Observable<Article>>() {
            @Override
            public Observable<Article> call(FeedData feedData) {

                final String feedVersion = feedData.getVersion();
                final ImmutableList.Builder<Article> builder = ImmutableList.builder();
                final List<RawArticleContainer> items = feedData.getItems();
                final int itemCount = items.size();
                for (int i = 0; i < itemCount; i++) {
                    try {
                        // The loop index is the item's position in the feed, so a skipped item
                        // leaves a gap in the numbering.
                        final Article article = new BaseArticle(i, url, push, feedVersion, items.get(i));
                        builder.add(article);
                    } catch (IllegalArgumentException e) {
                        Logger.getLogger("MlnContentSource")
                                .warning("Failed to parse article - " + e.getMessage());
                    }
                }

                // Emits only the articles that parsed; a feed whose items all fail emits nothing.
                return Observable.from(builder.build());
            }
        };
    }

    private static class GsonHolder {
        private static Gson GSON = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(RawArticleContainer.class, new RawArticleContainer.Adapter())
                .create();
    }
}
