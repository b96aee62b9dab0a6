/*
 * Picks which media of an article to show, by position, by media type or by entry URL. Each filter
 * also renders itself as a path element, which the URI classes append when writing themselves as
 * strings. Each compares by its single field, so URIs holding equal filters are equal. Filters are
 * Serializable, like the URIs that carry them.
 */
package com.obdaro.mlndata.content.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.MediaEntry;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MediaFilter extends Serializable {
	@Nullable
	List<MediaItem> getMedia(Article article);

	@NotNull
	public String pathElement();

	public static class OrderFilter implements MediaFilter {
		private final int index;

		public OrderFilter(int index) {
			this.index = index;
		}

		@Nullable
		@Override
		public List<MediaItem> getMedia(Article article) {
			List<MediaItem> media = article.getMedia();
			// There are three cases: a negative index returns all media, an index past the end
			// returns an empty list, and otherwise a one-item list is returned. With three items,
			// index 1 gives the second, index 5 gives none and index -1 gives all three.
			return index < 0 ? ImmutableList.copyOf(media)
				: index >= media.size() ? ImmutableList.<MediaItem>of() : ImmutableList.of(media.get(index));
		}

		@NotNull
		@Override
		public String pathElement() {
			// The index is written as decimal text, so index -1 becomes "-1".
			return Integer.toString(index);
		}

		@NotNull
		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("Index", index).toString();
		}

		@Override
		public boolean equals(Object o) {
			return o != null && o instanceof OrderFilter && Objects.equal(index, ((OrderFilter) o).index);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(index);
		}
	}

	public static class TypeFilter implements MediaFilter {
		@NotNull
		private final MediaItem.MediaType type;

		public TypeFilter(@NotNull final MediaItem.MediaType type) {
			this.type = type;
		}

		@Nullable
		@Override
		public List<MediaItem> getMedia(Article article) {
			// Copies the article's own selection for this type into an immutable list.
			return ImmutableList.copyOf(article.getMedia(type));
		}

		@NotNull
		@Override
		public String pathElement() {
			return type.name();
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("Type", type.name()).toString();
		}

		@Override
		public boolean equals(Object o) {
			return o != null && o instanceof TypeFilter && Objects.equal(type, ((TypeFilter) o).type);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(type);
		}
	}

	public static class UrlFilter implements MediaFilter {
		@NotNull
		private final String url;

		public UrlFilter(@NotNull String url) {

			this.url = url;
		}

		@Nullable
		@Override
		public List<MediaItem> getMedia(Article article) {
			return FluentIterable.from(article.getMedia())
				.filter(new Predicate<MediaItem>() {
					@Override
					public boolean apply(MediaItem input) {
						// Items without an entry never match. Matching is exact string equality on
						// the entry URL, and every match is kept in article order.
						MediaEntry entry = input.getEntry();
						return entry != null && url.equals(entry.getUrl());
					}
				})
				.toList();
		}

		@NotNull
		@Override
		public String pathElement() {
			return "";
		}

		@Override
		public boolean equals(Object o) {
			return o != null && o instanceof UrlFilter && Objects.equal(url, ((UrlFilter) o).url);
		}

		@Override
		public int hashCode() {
			return url.hashCode();
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("url", url).toString();
		}
	}
}
