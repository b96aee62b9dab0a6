package com.obdaro.mlndata.content.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.content.util.Articles;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.util.ContentUtils;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.net.URI;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

import rx.Observable;
import rx.functions.Func1;

/**
 * Tools to help parse and navigate the mln:// scheme
 * Uri strings using the scheme are used heavily through out the app
 * to provide navigation.
 *
 * mln://          is the expected base
 * mln://local/    all content stored on the device should use this host & path
 */
public enum MlnUris {
    /**
     * No constants: the enum only groups static helpers and can never be instantiated.
     */
    ;
    /** the scheme for mln urls is mln://, this is the string representation of that */
    public static final String URI_SCHEME = "mln";

    /**
     * @return the base url to be used for all mln urls
     */
    public static String getUriPrefix() {
        // Every URI built from this prefix has "local" as its host, and the action is the first
        // path segment after it.
        return URI_SCHEME + "://local/";
    }
    public static ImmutableList<String> getPathElements(URI target) {
        return ImmutableList.copyOf(target.getPath().substring(1).split("/"));
    }

    /**
     * @param target The Uri string to be parsed, must start with {@link #URI_SCHEME} as its scheme
     * @return the entry point for parsing the Uri String
     */
    public static MlnUri parseUri(final String target) {
        URI uri = URI.create(target);
        MlnUri parsedUri;
        // The action is read before the scheme check, so a URI with no path can fail here before
        // that check runs.
        final String action = Iterables.get(getPathElements(uri), 0, null);
        if (!URI_SCHEME.equals(uri.getScheme())) {
            throw new IllegalArgumentException("Uri must use mln:// scheme " + target);
        }
        // Iterables.get falls back to null only when the list is empty, and split never returns an
        // empty list here. A bare "/" path therefore reaches the action check as "" and is
        // rejected as an invalid action.
        if (action == null) {
            throw new IllegalArgumentException("Uri must specify an action (mln://local/ACTION) " + target);
        }
        if ("nav".equals(action)) {
            // The sub-parsers get the raw string, not the parsed URI, so each one parses it again.
            parsedUri = MlnNavUri.parseUri(target);
        } else if ("jump".equals(action)) {
            parsedUri = MlnJumpUri.parseUri(target);
        } else {
            throw new IllegalArgumentException(String.format("%s is not a valid action (uri is %s)", action, target));
        }
        return parsedUri;
    }

    /**
     *
     * @param target The Uri string to be parsed, must start with {@link #URI_SCHEME} as its scheme
     * @return a {@link com.google.common.base.Optional} {@link com.obdaro.mlndata.content.uri.MlnUri}
     * that will be {@link com.google.common.base.Optional#absent()} when the Uri is unable to be parsed correctly
     */
    public static Optional<MlnUri> tryParseUri(final String target) {
        Optional<MlnUri> parsed = Optional.absent();
        // Throwable is caught, so malformed syntax, an unknown action and any error inside a
        // sub-parser all come back as absent.
        try {
            parsed = Optional.of(parseUri(target));
        } catch (Throwable ignored) { }
        return parsed;
    }

    /**
     * Parse a string value and return the MediaFilter it represents
     * @param raw can be a MediaType label or a media order or null
     * @return null value if raw can not be parsed into either a MediaType, an order number or is null
     */
    @Nullable
    public static MediaFilter parseMediaFilter(@Nullable String raw){
        if(Strings.isNullOrEmpty(raw)){
            return null;
        }
        MediaFilter f = null;
        try{
            // The type name is matched case-insensitively by upper-casing the input before the
            // enum lookup. The type match is tried first, so a label always wins over a number.
            MediaItem.MediaType type = MediaItem.MediaType.valueOf(raw.toUpperCase(Locale.ROOT));
            f = new MediaFilter.TypeFilter(type);
        }catch (IllegalArgumentException ignore){}
        if(f == null){
            try{
                // Used only when raw is not a type name. Any int parses, so negative and zero
                // orders are accepted, and a value outside the int range gives null.
                int order = Integer.parseInt(raw);
                f = new MediaFilter.OrderFilter(order);
            }catch (NumberFormatException ignore){}
        }
        return f;
    }

    /**
     * Get the filtered list of categories matching the category parts of the Uri
     *
     * @param data the content provider to use to get the data
     * @param target the filters to apply the data
     * @return an Iterable list of categories, which can be empty or null
     */
    public static Iterable<Category> getCategory(ContentRetriever data, final MlnUri target) {
        final Func1<Category, Boolean> catFilter = target.getCategoryFilter();
        // A null filter means the URI does not restrict categories, and the unfiltered source is
        // returned.
        return catFilter != null
                ? FluentIterable.from(data.getCategories())
                .filter(RxDataUtils.filterAsPredicate(catFilter))
                : data.getCategories();
    }

    /**
     * Get the filtered list of sub categories matching the sub category parts of the Uri
     * Will use the Category parts of the Uri to search within
     *
     * @param data the content provider to use to get the data
     * @param target the filters to apply the data
     * @return an Iterable list of sub categories, which can be empty
     */
    public static Iterable<Subcategory> getSubcategory(ContentRetriever data, final MlnUri target) {
        // Subcategories are drawn only from the categories the URI's category filter keeps. The
        // chain is lazy, so it reads the data again on each iteration.
        final FluentIterable<Subcategory> allSubcats = FluentIterable.from(getCategory(data, target)).transformAndConcat(Categories.TO_SUBCATS);
        final Func1<Subcategory, Boolean> subcatFilter = target.getSubcategoryFilter();
        return subcatFilter != null
                ? allSubcats
                .filter(RxDataUtils.filterAsPredicate(subcatFilter))
                : allSubcats;
    }

    /**
     * Get the filtered list of articles matching the article parts of the Uri
     * Will use the Category and Subcategory parts of the Uri to search within
     *
     * @param data the content provider to use to get the data
     * @param target the filters to apply the data
     * @return an Observable stream of articles, which can be empty
     */
    public static Observable<Article> getArticle(ContentRetriever data, final MlnUri target) {
        // The Observable is built from the lazy Iterable, so category and subcategory filtering
        // run each time it is subscribed.
        final Observable<Subcategory> availableSubcats = Observable
                .from(getSubcategory(data, target));
        final Observable<Article> articleObservable = availableSubcats
                .flatMap(ContentUtils.getContent(data));
        final Func1<Article, Boolean> articleFilter = target.getArticleFilter();
        return articleFilter != null
                ? articleObservable.filter(articleFilter)
                : articleObservable;
    }

    /**
     * Get the filtered list of media items matching the article parts of the Uri
     * Uses the media parts of the Uri to find a subset of media for a given Article
     * Uses the Category, Subcategory and Article parts of the Uri to search within
     *
     * @param data the content provider to use to get the data
     * @param target the filters to apply the data
     * @return an Observable stream of media items, which can be empty
     */
    public static Observable<MediaItem> getMedia(ContentRetriever data, final MlnUri target) {
        final Observable<Article> articles = getArticle(data, target);
        final MediaFilter mediaFilter = target.getMediaFilter();
        // Without a media filter, every article contributes all of its media. With a filter, an
        // article whose filter result is null contributes nothing rather than failing.
        return mediaFilter == null ? articles.flatMap(Articles.TO_MEDIA_ITEMS) : articles.flatMap(
                new Func1<Article, Observable<MediaItem>>() {
                    @Override
                    public Observable<MediaItem> call(Article article) {
                        Observable<MediaItem> mediaObs = Observable.empty();
                        final List<MediaItem> media = mediaFilter.getMedia(article);
                        if (media != null) {
                            mediaObs = Observable.from(media);
                        }
                        return mediaObs;
                    }
                }
        );
    }
}
