package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.warden.ContentWarden;

import java.util.List;

import rx.Observable;

/**
 * Gives the app's categories and the articles of their feeds.
 */
public interface ContentRetriever {
	/**
	 * Unlike getContent this is synchronous: it returns a List, not an Observable.
	 */
	List<Category> getCategories();

	/**
	 * The articles of all the provider's paths come out on one Observable.
	 */
	Observable<Article> getContent(FeedPathProvider mlnFeedPathProvider);

	Observable<Article> getContent(FeedPathProvider mlnFeedPathProvider, ContentWarden.CachePolicy cachePolicy);

	/**
	 * Emits the provider's articles only when they differ from the existing ones.
	 */
	Observable<Article> getContentIfNewer(FeedPathProvider mlnFeedPathProvider, Iterable<Article> existing);
}
