package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.content.impl.Shareable;
import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.nio.charset.Charset;

import org.jetbrains.annotations.Nullable;

import rx.Observable;
import rx.functions.Func1;

/**
 * Helpers for articles.
 */
public enum Articles {
	;

	public static final Func1<Article, Observable<MediaItem>> TO_MEDIA_ITEMS = new Func1<Article, Observable<MediaItem>>() {
		@Override
		public Observable<MediaItem> call(Article article) {
			// Emits the article's media in list order, then completes.
			return Observable.from(article.getMedia());
		}
	};

	/**
	 * Newest first; articles without a date come after dated ones, then feed position, feed and
	 * guid decide. Two articles compare equal only when all of these are equal.
	 */
	public static int compare(Article first, Article second) {
		// The arguments are swapped to put the newest first, which also moves nulls from first to
		// last. A null feed url sorts as "".
		return ComparisonChain.start()
				.compare(second.getPubEpoch(), first.getPubEpoch(), Ordering.natural().nullsFirst())
				.compare(first.getIndex(), second.getIndex())
				.compare(Strings.nullToEmpty(first.getFeedUrl()), Strings.nullToEmpty(second.getFeedUrl()))
				.compare(first.getGuid(), second.getGuid())
				.result();
	}

	/**
	 * A checksum of the feed versions and guids, in iteration order; equal content gives an equal
	 * checksum.
	 */
	public static String calculateVersionChecksum(Iterable<Article> articles) {
		final Hasher hasher = Hashing.sha256().newHasher();
		for (Article article : articles) {
			// A null feed version hashes the same as "". The order of the articles changes the
			// result, and no articles give the hash of empty input.
			hasher.putString(Strings.nullToEmpty(article.getFeedVersion()), Charset.forName("UTF-8"));
			hasher.putString(article.getGuid(), Charset.forName("UTF-8"));
		}
		return hasher.hash().toString();
	}

	/**
	 * The article's link and title, or null when it has no link to share.
	 */
	@Nullable
	public static Shareable.Share getShareData(Article article) {
		return Strings.isNullOrEmpty(article.getLink()) ? null : new Shareable.Share(article.getTitle(), article.getLink());
	}

	/**
	 * True exactly when the link is neither null nor empty.
	 */
	public static boolean hasShareData(Article article) {
		return getShareData(article) != null;
	}
}
