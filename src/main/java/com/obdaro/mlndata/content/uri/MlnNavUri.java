/*
 * Navigation link that addresses content by explicit ids, nested as category, subcategory, article
 * and media filter. parseUri reads those ids from successive path elements, and asStringUrl writes
 * them back. Each filter method returns a predicate that matches one level by id, or null when
 * that id is absent.
 */
package com.obdaro.mlndata.content.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rx.functions.Func1;

/**
 * Class representation of a navigation link by category, subcategory, article and media filter
 */
public class MlnNavUri implements MlnUri {
	public static final String ACTION = "nav";
	@Nullable
	private final String categoryId;
	@Nullable
	private final String subcategoryId;
	@Nullable
	private final String articleId;
	@Nullable
	private final MediaFilter mediaFilter;

	public MlnNavUri() {
		this(null);
	}

	public MlnNavUri(@Nullable String categoryId) {
		this(categoryId, null);
	}

	public MlnNavUri(@Nullable String categoryId, @Nullable String subcategoryId) {
		this(categoryId, subcategoryId, null);
	}

	public MlnNavUri(@Nullable String categoryId, @Nullable String subcategoryId, @Nullable String articleId) {
		this(categoryId, subcategoryId, articleId, null);
	}

	/**
	 * Each id narrows the one before it, and the shorter constructors leave the deeper levels
	 * null.
	 */
	public MlnNavUri(@Nullable String categoryId,
		@Nullable String subcategoryId,
		@Nullable String articleId,
		@Nullable MediaFilter mediaFilter) {
		this.categoryId = categoryId;
		this.subcategoryId = subcategoryId;
		this.articleId = articleId;
		this.mediaFilter = mediaFilter;
	}

	public static MlnNavUri parseUri(String poorlyCastUri) {
		//ex: nav/categoryId/subcategoryId/articleId/mediaFilter
		ImmutableList<String> parts = MlnUris.getPathElements(URI.create(poorlyCastUri));
		String ps1 = Iterables.get(parts, 0, null);
		// Only the action is checked; a mismatch throws IllegalArgumentException without a
		// message. Missing later elements stay null, so "nav/c1" gives category c1 and nothing
		// deeper.
		Preconditions.checkArgument(ps1 != null && ACTION.equals(ps1));

		String categoryId = Iterables.get(parts, 1, null);
		String subcategoryId = Iterables.get(parts, 2, null);
		String articleId = Iterables.get(parts, 3, null);
		MediaFilter mediaFilter = MlnUris.parseMediaFilter(Iterables.get(parts, 4, null));

		return new MlnNavUri(categoryId, subcategoryId, articleId, mediaFilter);
	}

	@NotNull
	@Override
	public String asStringUrl() {
		// Writing stops at the first null level, so any later fields are dropped. For example,
		// category "c1" with no subcategory and article "a9" is written as the prefix plus
		// "nav/c1", and parsing that back gives no article.
		StringBuilder builder = new StringBuilder(MlnUris.getUriPrefix());
		builder.append(ACTION);
		builder.append("/");
		if (categoryId != null) {
			builder.append(categoryId);

			if (subcategoryId != null) {
				builder.append("/");
				builder.append(subcategoryId);

				if (articleId != null) {
					builder.append("/");
					builder.append(articleId);

					if (mediaFilter != null) {
						builder.append("/");
						builder.append(mediaFilter.pathElement());
					}
				}
			}
		}
		return builder.toString();
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
			.add("categoryId", categoryId)
			.add("subcategoryId", subcategoryId)
			.add("articleId", articleId)
			.add("mediaFilteR", mediaFilter)
			.toString();
	}

	@Nullable
	@Override
	public MediaFilter getMediaFilter() {
		return mediaFilter;
	}

	@Override
	public Func1<Category, Boolean> getCategoryFilter() {
		// Unlike the other filters, an empty category id is treated like a missing one and yields
		// no filter.
		return Strings.isNullOrEmpty(categoryId) ? null : new Func1<Category, Boolean>() {
			@Override
			public Boolean call(Category category) {
				return Objects.equal(categoryId, category.getId());
			}
		};
	}

	@Override
	public Func1<Subcategory, Boolean> getSubcategoryFilter() {
		// Matches by subcategory id, not by type as the jump link does.
		return subcategoryId != null ? new Func1<Subcategory, Boolean>() {
			@Override
			public Boolean call(Subcategory subcategory) {
				return Objects.equal(subcategoryId, subcategory.getId());
			}
		} : null;
	}

	@Override
	public Func1<Article, Boolean> getArticleFilter() {
		return articleId != null ? new Func1<Article, Boolean>() {
			@Override
			public Boolean call(Article article) {
				return Objects.equal(articleId, article.getGuid());
			}
		} : null;
	}

	@Override
	public boolean equals(Object obj) {
		// All four fields take part, in line with hashCode below.
		return obj != null && obj instanceof MlnNavUri
			&& Objects.equal(categoryId, ((MlnNavUri) obj).categoryId)
			&& Objects.equal(subcategoryId, ((MlnNavUri) obj).subcategoryId)
			&& Objects.equal(articleId, ((MlnNavUri) obj).articleId)
			&& Objects.equal(mediaFilter, ((MlnNavUri) obj).mediaFilter);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(categoryId, subcategoryId, articleId, mediaFilter);
	}
}
