package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.data.PushInfo;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.impl.DisplayType;
import com.obdaro.mlndata.content.impl.MediaItem;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * One item of a feed: a story with its media, as the app shows it in streams and the reader.
 * Articles order by feed position (see Articles#compare).
 */
public interface Article extends Comparable<Article> {
	enum Style {
		NORMAL, IMPORTANT, WARNING;

		/**
		 * Matches without regard to case; a null or unknown value gives NORMAL.
		 */
		public static Style parse(@Nullable String value) {
			try {
				// Locale.ROOT keeps the upper-casing stable under locales such as Turkish, where
				// "i" does not map to "I".
				return value != null ? valueOf(value.toUpperCase(Locale.ROOT)) : NORMAL;
			} catch (IllegalArgumentException e) {
				// An unknown style falls back to NORMAL rather than failing, so a new style in a
				// feed never drops the article.
				return NORMAL;
			}
		}
	}

	/**
	 * Never null or empty for a BaseArticle, because its constructor rejects items without a guid.
	 */
	String getGuid();

	/** the feed the article was read from */
	String getFeedUrl();

	/** the article's position in its feed */
	int getIndex();

	String getFeedVersion();

	@Nullable
	String getTitle();

	/**
	 * Not nullable, unlike the title: BaseArticle gives "" when the summary is missing.
	 */
	String getSummary();

	@Nullable
	String getAuthor();

	@Nullable
	String getLink();

	/** publication time in milliseconds since the epoch, null when the feed gives none */
	@Nullable
	Long getPubEpoch();

	/** ISO-8601 time after which the article is no longer shown, null for no end */
	@Nullable
	String getEndDisplay();

	@Nullable
	String getThumbnailImage();

	List<MediaItem> getMedia();

	/** the media of the given types, in feed order; no types gives no media */
	List<MediaItem> getMedia(MediaItem.MediaType... types);

	/** the kind of the article's first non-image media; IMAGE when it has only images or none */
	MediaItem.MediaType getPrimaryMediaType();

	/** whether the article has an image */
	boolean hasImage();

	/** whether the article has a video */
	boolean hasVideoMedia();

	List<DisplayType> getDisplayTypes();

	ClickAction getClickAction();

	Style getStyle();

	@Nullable
	PushInfo getPushInfo();

	@Nullable
	String getAudienceName();

	@Nullable
	String getHtmlContent();

	@Nullable
	String getNativeContent();

	/**
	 * BaseArticle answers true when the item has no content block; the same holds for the footer
	 * ad.
	 */
	boolean getAllowFoldAd();

	boolean getAllowFooterAd();

	/** a pointer only links to another article and is left out of streams */
	boolean isPointer();
}
