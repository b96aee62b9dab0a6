package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.Subcategory;

import rx.Observable;
import rx.functions.Func1;

/**
 * Helpers for reading content.
 */
public enum ContentUtils {
	;

	/**
	 * Maps a subcategory to the articles of its feeds.
	 */
	public static Func1<Subcategory, Observable<Article>> getContent(final ContentRetriever data) {
		// Nothing is fetched here. Each subcategory mapped later calls the captured retriever at
		// that time.
		return new Func1<Subcategory, Observable<Article>>() {
			@Override
			public Observable<Article> call(Subcategory subcategory) {
				return data.getContent(subcategory);
			}
		};
	}
}
