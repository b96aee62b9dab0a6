/*
 * Jump link whose target is found by subcategory type rather than by id, optionally narrowed to
 * one article and a media filter. parseUri checks the path layout and builds an instance, and
 * asStringUrl writes it back under the shared prefix. The filter methods turn the stored fields
 * into predicates that callers apply level by level: categories, subcategories, articles, then
 * media.
 */
package com.obdaro.mlndata.content.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import rx.functions.Func1;

/**
 * Class representation of a jump link that resolves its target by
 * {@link com.obdaro.mlndata.content.SubcategoryType}, optionally narrowed to an article and a media filter.
 */
public class MlnJumpUri implements MlnUri {
	public static final String TAG = "MlnJumpUri";
	public static final String ACTION = "jump";
	public static final String JUMP_LABEL_SUBCATEGORY_TYPE = "subcategoryType";
	public static final String TARGET_LABEL_ARTICLE_GUID = "article";

	@Nullable
	final SubcategoryType type;
	@Nullable
	final String articleId;
	@Nullable
	private final MediaFilter mediaFilter;

	public MlnJumpUri(@Nullable SubcategoryType type) {
		this(type, null);
	}

	public MlnJumpUri(@Nullable SubcategoryType type, @Nullable String articleId) {
		this(type, articleId, null);
	}

	public MlnJumpUri(@Nullable SubcategoryType type, @Nullable String articleId, @Nullable MediaFilter mediaFilter) {
		this.type = type;
		this.articleId = articleId;
		this.mediaFilter = mediaFilter;
	}

	/**
	 * Expects "jump", "subcategoryType" and the type id, then optionally "article", the article id
	 * and a media filter element. For "jump/subcategoryType/news/article/abc/0" the type comes
	 * from "news", the article id is "abc" and the filter comes from "0".
	 */
	public static MlnJumpUri parseUri(String poorlyCastUri) {
		//ex: jump/subcategoryType/news/article/xxxxxx/0
		ImmutableList<String> parts = MlnUris.getPathElements(URI.create(poorlyCastUri));
		String ps1 = Iterables.get(parts, 0, null);
		String ps2 = Iterables.get(parts, 1, null);
		String ps3 = Iterables.get(parts, 2, null);
		String ps4 = Iterables.get(parts, 3, null);
		String ps5 = Iterables.get(parts, 4, null);
		String ps6 = Iterables.get(parts, 5, null);
		String errorMessage = null;
		// Checks run in order, and only the first failure is reported; every failure throws
		// IllegalArgumentException with the input appended. Elements after the type are optional,
		// but once the article label appears its id must be non-empty.
		if (ps1 == null || !ACTION.equals(ps1)) {
			errorMessage = "Action must but " + ACTION;
		} else if (ps2 == null || !JUMP_LABEL_SUBCATEGORY_TYPE.equals(ps2)) {
			errorMessage = "Jump label must be " + JUMP_LABEL_SUBCATEGORY_TYPE;
		} else if (ps4 != null && !TARGET_LABEL_ARTICLE_GUID.equals(ps4)) {
			errorMessage = "Target label must but " + TARGET_LABEL_ARTICLE_GUID;
		} else if (Strings.isNullOrEmpty(ps3)) {
			errorMessage = "Must specify " + JUMP_LABEL_SUBCATEGORY_TYPE;
		} else if (ps4 != null && Strings.isNullOrEmpty(ps5)) {
			errorMessage = "Must specify a target when using " + TARGET_LABEL_ARTICLE_GUID;
		}
		if (errorMessage != null) {
			throw new IllegalArgumentException(errorMessage + ", uri was " + poorlyCastUri);
		} else {
			return new MlnJumpUri(SubcategoryType.getType(ps3), ps5, MlnUris.parseMediaFilter(ps6));
		}
	}

	@NotNull
	@Override
	public String asStringUrl() {
		// Nested so each part is written only when the part before it is: the article is written
		// only when a type is set, and the media filter only when an article id is set as well.
		StringBuilder builder = new StringBuilder(MlnUris.getUriPrefix());
		builder.append(ACTION);
		builder.append("/");
		if (type != null) {
			builder.append(JUMP_LABEL_SUBCATEGORY_TYPE);
			builder.append("/");
			builder.append(SubcategoryType.getTypeId(type));

			if (articleId != null) {
				builder.append("/");
				builder.append(TARGET_LABEL_ARTICLE_GUID);
				builder.append("/");
				builder.append(articleId);

				if (mediaFilter != null) {
					builder.append("/");
					builder.append(mediaFilter.pathElement());
				}
			}
		}
		return builder.toString();
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
			.add("SubcategoryType", type)
			.add("articleId", articleId)
			.add("MediaFilter", mediaFilter)
			.toString();
	}

	@Nullable
	@Override
	public MediaFilter getMediaFilter() {
		return mediaFilter;
	}

	@Nullable
	@Override
	public Func1<Category, Boolean> getCategoryFilter() {
		// Derived from the subcategory filter. A category matches when any of its subcategories
		// has the wanted type, and without a type there is no category filter either.
		Func1<Category, Boolean> toRet = null;
		Func1<Subcategory, Boolean> subcatFilter = getSubcategoryFilter();
		if (subcatFilter != null) {
			final Predicate<Subcategory> silantFilter = RxDataUtils.filterAsPredicate(subcatFilter);
			toRet = new Func1<Category, Boolean>() {
				@Override
				public Boolean call(Category category) {
					return FluentIterable.from(category.getSubcategories()).anyMatch(silantFilter);
				}
			};
		}
		return toRet;
	}

	@Nullable
	@Override
	public Func1<Subcategory, Boolean> getSubcategoryFilter() {
		Func1<Subcategory, Boolean> toRet = null;
		if (type != null) {
			toRet = new Func1<Subcategory, Boolean>() {
				@Override
				public Boolean call(Subcategory subcategory) {
					return Objects.equal(type, subcategory.getSubcategoryType());
				}
			};
		}
		return toRet;
	}

	@Nullable
	@Override
	public Func1<Article, Boolean> getArticleFilter() {
		// Matches an article by comparing the stored id with its GUID, and returns null when no
		// article was given.
		return articleId != null ? new Func1<Article, Boolean>() {
			@Override
			public Boolean call(Article article) {
				return Objects.equal(articleId, article.getGuid());
			}
		} : null;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares all three fields, so links that differ only in their media filter are not
		// equal.
		return obj != null && obj instanceof MlnJumpUri
			&& Objects.equal(type, ((MlnJumpUri) obj).type)
			&& Objects.equal(articleId, ((MlnJumpUri) obj).articleId)
			&& Objects.equal(mediaFilter, ((MlnJumpUri) obj).mediaFilter);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(type, articleId, mediaFilter);
	}
}
