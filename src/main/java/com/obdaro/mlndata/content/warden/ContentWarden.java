/*
 * Holds settings and categories fetched once at creation and serves articles from a ContentSource,
 * caching them per feed-path key. create fetches the settings, drops entries with a blank name or
 * value, and collects the rest into a map. It also collects all categories into a list and zips
 * the two into a single ContentWarden. Settings and categories are immutable copies, so the only
 * mutable state is the article cache. Every getContent call shares that cache: a source fetch
 * always overwrites the entry, and the CachePolicy decides whether the source or the cache
 * answers.
 */
package com.obdaro.mlndata.content.warden;

import com.obdaro.mlndata.content.AppSetting;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.ContentSource;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.util.AppSettings;
import com.obdaro.mlndata.content.util.Articles;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

/**
 * Resolver of content
 */
public class ContentWarden implements ContentRetriever, SettingRetriever {

	private static final boolean DEBUG = false;

	private final ContentSource source;
	private final Map<String, String> settingsByKey;
	private final List<Category> categories;
	/**
	 * Keyed by FeedPathProvider.getHashCodeForSet; each entry is replaced by every source fetch
	 * for that key.
	 */
	private Map<String, Set<Article>> articlesByPathProviderHash = Maps.newConcurrentMap();

	private ContentWarden(ContentSource source, Map<String, String> settings, List<Category> categories) {
		this.source = source;
		this.settingsByKey = ImmutableMap.copyOf(settings);
		this.categories = ImmutableList.copyOf(categories);
		// The check runs inside the zip function, so an empty category list surfaces as an
		// IllegalStateException error from the Observable that create returns.
		Preconditions.checkState(!this.categories.isEmpty(), "ContentWarden was resolved but no categories were found");
	}

	/**
	 * Creates a new ContentWarden using the specified source and urls to pull settings and categories
	 */
	public static Observable<ContentWarden> create(final ContentSource source, String settingsUrl, String categoriesUrl) {
		// toMap puts entries in order, so when two settings share a name the later value wins.
		Observable<Map<String, String>> finalSettings =
				source.getSettings(settingsUrl)
						.filter(new Func1<AppSetting, Boolean>() {
							@Override
							public Boolean call(AppSetting setting) {
								// Blank names or values never reach the map, so any value returned
								// by a lookup is non-empty.
								return !Strings.isNullOrEmpty(setting.getName()) && !Strings.isNullOrEmpty(setting.getValue());
							}
						})
						.toMap(new Func1<AppSetting, String>() {
									@Override
									public String call(AppSetting appSetting) {
										return appSetting.getName();
									}
								},
								new Func1<AppSetting, String>() {
									@Override
									public String call(AppSetting appSetting) {
										return appSetting.getValue();
									}
								});
		// The whole category stream must complete before its single list is emitted.
		Observable<List<Category>> categories = source.getCategories(categoriesUrl).toList();

		// Each input emits once, so this emits one ContentWarden; an error from either fetch fails
		// the result.
		return Observable.zip(finalSettings, categories, new Func2<Map<String, String>, List<Category>, ContentWarden>() {
			@Override
			public ContentWarden call(Map<String, String> settings, List<Category> categories) {
				return new ContentWarden(source, settings, categories);
			}
		});
	}

	/**
	 * Creates a simple resolver that only pulls content and settings
	 */
	public static Observable<ContentWarden> createForApp(ContentSource source, String appId, AppType appType) {
		// The settings URL takes the app id and the lowercased app type, for example "android" for
		// ANDROID.
		String settingsUrl = String.format(SETTINGS_URL_FMT, appId, appType.getSettingsName());
		String categoriesUrl = String.format(CONTENT_IMAGES_URL_FMT, appId);

		return create(source, settingsUrl, categoriesUrl);
	}

	/**
	 * Exports the settings that have be resolved so far into a map
	 */
	public Map<String, String> exportSettings() {
		return ImmutableMap.copyOf(settingsByKey);
	}

	@Override
	public Optional<String> getSettingForKey(@AppSettings.Key String key) {
		// Absent when the key was never loaded or was dropped for a blank name or value.
		return Optional.fromNullable(settingsByKey.get(key));
	}

	@Override
	public <T> Optional<T> getSettingForKey(@AppSettings.Key String key, Func1<String, T> mapper) {
		Optional<T> result = Optional.absent();
		String rawValue = settingsByKey.get(key);

		if (rawValue != null) {
			// The mapper runs only when a value exists, and a null from the mapper also gives
			// absent.
			result = Optional.fromNullable(mapper.call(rawValue));
		}

		return result;
	}

	@Override
	public List<Category> getCategories() {
		return ImmutableList.copyOf(categories);
	}

	@Override
	public Observable<Article> getContent(FeedPathProvider mlnFeedPathProvider) {
		// The default policy always fetches from the source and refreshes the cache as a side
		// effect.
		return getContent(mlnFeedPathProvider, CachePolicy.SOURCE_ONLY);
	}

    @Override
    public Observable<Article> getContent(FeedPathProvider mlnFeedPathProvider, CachePolicy cachePolicy) {
        Observable<Article> mlnArticleObservable;
        final String key = mlnFeedPathProvider.getHashCodeForSet();

        // SOURCE_ONLY never reads the cache, so a stale entry cannot be returned under it.
        Iterable<Article> articles = cachePolicy != CachePolicy.SOURCE_ONLY ? articlesByPathProviderHash.get(key) : null;
        boolean hasEachArticle = articles != null;

        // SOURCE_ONLY fetches; CACHE_FIRST fetches only when the key has no entry; an existing
        // entry is served under CACHE_FIRST or CACHE_ONLY; CACHE_ONLY with no entry gives an empty
        // stream.
        if ((cachePolicy == CachePolicy.SOURCE_ONLY) || (cachePolicy == CachePolicy.CACHE_FIRST && !hasEachArticle)) {
        	List<Article> imageContentList = Lists.newArrayList();

            // Reducing into a TreeSet removes duplicate articles and orders them by Article's
            // natural ordering; with no articles, the empty seed set is still emitted and cached.
            mlnArticleObservable = source.getContent(mlnFeedPathProvider)
					.reduce(Sets.<Article>newTreeSet(), new Func2<Set<Article>, Article, Set<Article>>() {
						@Override
						public Set<Article> call(Set<Article> contentLists, Article contentList) {
							// this is basically an inlined toList implementation
							contentLists.add(contentList);
							return contentLists;
						}
					})
					.doOnNext(new Action1<Set<Article>>() { // cache the merged set
						@Override
						public void call(Set<Article> merged) {
							// The cached set is the same set that is emitted next, so an empty
							// fetch caches an empty set, which later CACHE_ONLY calls will serve.
							articlesByPathProviderHash.put(key, merged);
						}
					}).flatMap(new Func1<Set<Article>, Observable<Article>>() {
                        @Override
                        public Observable<Article> call(Set<Article> imageContent) {
                            return Observable.from(imageContent);
                        }
                    });
        }else if(hasEachArticle && (cachePolicy == CachePolicy.CACHE_ONLY || cachePolicy == CachePolicy.CACHE_FIRST)){
            mlnArticleObservable = Observable.from(articles);
        }else{
            // Reached only for CACHE_ONLY with no cached entry; the stream completes without
            // items.
            mlnArticleObservable = Observable.empty();
        }

        return mlnArticleObservable;
    }

	@Override
	public Observable<Article> getContentIfNewer(FeedPathProvider mlnFeedPathProvider, Iterable<Article> existing) {
		// Checksum of the caller's current articles, compared against a fresh fetch below.
		final String existingVersion = Articles.calculateVersionChecksum(existing);
		// Always goes to the source, so this also refreshes the cache for the key.
		Observable<List<Article>> content = getContent(mlnFeedPathProvider, CachePolicy.SOURCE_ONLY).toList();

		return content.flatMap(new Func1<List<Article>, Observable<Article>>() {
			@Override
			public Observable<Article> call(List<Article> articles) {
				final String newVersion = Articles.calculateVersionChecksum(articles);
				// Equal checksums give an empty stream, meaning nothing changed; otherwise every
				// fetched article is emitted.
				return Objects.equal(existingVersion, newVersion)
						? Observable.<Article>empty()
						: Observable.from(articles);
			}
		});
	}

	public enum CachePolicy {
		SOURCE_ONLY,
		CACHE_FIRST,
		CACHE_ONLY

	}

	/**
	 * Defines the types of known applications that can be resolved via ContentWarden#createForApp
	 */
	public enum AppType {
		ANDROID, OTT;

		private String getSettingsName() {
			// ROOT locale keeps the lowercase name the same whatever the default locale is.
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * The first placeholder is the app id and the second is the settings name from AppType.
	 */
	private static final String SETTINGS_URL_FMT = "https://content-api.example/%s/4000/%s/settings.gz";
	private static final String CONTENT_IMAGES_URL_FMT = "https://content-api.example/%s/5000/content_and_images.gz";
}
