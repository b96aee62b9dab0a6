/*
 * Declares the reads a content layer makes, each returned as a stream: settings and categories
 * from a url, with categories optionally passed through a converter, and articles from a feed
 * provider.
 */
package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.warden.CategoryConverter;

import rx.Observable;

/**
 * Where settings, categories and articles are read from.
 */
public interface ContentSource {
	Observable<AppSetting> getSettings(String url);

	Observable<Category> getCategories(String url);

	Observable<Category> getCategories(String url, CategoryConverter converter);

	Observable<Article> getContent(FeedPathProvider mlnFeedPathProvider);
}
