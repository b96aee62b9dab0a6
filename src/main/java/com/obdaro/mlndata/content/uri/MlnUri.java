package com.obdaro.mlndata.content.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rx.functions.Func1;

/**
 * Class representation of the URI's that will be passed around the app
 */
public interface MlnUri extends Serializable {
	/**
	 * Builds a string that starts with the shared prefix from MlnUris and ends with the action and
	 * its path segments.
	 */
	@NotNull
	String asStringUrl();

	/**
	 * Returns a filter for categories
	 *
	 * @return null if there are not any categories to filter for
	 */
	@Nullable
	Func1<Category, Boolean> getCategoryFilter();

	/**
	 * Returns a filter for subcategories
	 *
	 * @return null if there are not any subcategories to filter for
	 */
	@Nullable
	Func1<Subcategory, Boolean> getSubcategoryFilter();

	/**
	 * Returns a filter for articles
	 *
	 * @return null if there are not any articles to filter for
	 */
	@Nullable
	Func1<Article, Boolean> getArticleFilter();

	/**
	 * Returns a filter for media inside of an article
	 *
	 * @return null if there is not any media to filter for
	 */
	@Nullable
	public MediaFilter getMediaFilter();

}
