/*
 * Wraps a RawArticleContainer with the item's position, source feed, feed version and push info,
 * checking and converting the raw data once at construction. Media groups become typed MediaItems,
 * and display types and the click action are converted up front. The remaining getters read the
 * raw fields on demand and apply small defaults. Ordering and equality both go through
 * Articles.compare, while the hash combines the feed url and the guid.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.data.ParsedContentData;
import com.obdaro.mlndata.content.data.PushInfo;
import com.obdaro.mlndata.content.data.RawArticleContainer;
import com.obdaro.mlndata.content.util.Articles;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * An article read from a feed item.
 */
public class BaseArticle implements Article {
	private final int index;
	private final String feedUrl;
	@Nullable
	private final PushInfo pushInfo;
	private final String feedVersion;
	private final RawArticleContainer raw;
	private final List<MediaItem> media;
	private final List<DisplayType> displayTypes;
	@Nullable
	private final ClickAction clickAction;

	/**
	 * @throws IllegalArgumentException when the item has no guid or a media item of unknown type
	 */
	public BaseArticle(int index, String feedUrl, @Nullable PushInfo pushInfo, String feedVersion, RawArticleContainer raw) {
		// The guid check runs before any field is set, so a rejected item never yields a partly
		// built article. The feedUrl appears only in the message.
		if (raw == null || Strings.isNullOrEmpty(raw.guid)) {
			throw new IllegalArgumentException("Article without guid in " + feedUrl);
		}
		this.index = index;
		this.feedUrl = feedUrl;
		this.pushInfo = pushInfo;
		this.feedVersion = feedVersion;
		this.raw = raw;
		final ImmutableList.Builder<MediaItem> mediaBuilder = ImmutableList.builder();
		if (raw.media != null) {
			for (RawArticleContainer.Media item : raw.media) {
				// Empty groups are dropped before their type is parsed, so an empty group of
				// unknown type does not reject the article.
				if (item.getEntries().isEmpty()) {
					continue;
				}
				// valueOf throws IllegalArgumentException for an unknown type, which drops the article
				mediaBuilder.add(new MediaItem(MediaItem.MediaType.valueOf(Strings.nullToEmpty(item.type).toUpperCase(Locale.ROOT)), item.getEntries()));
			}
		}
		// Built once as an immutable list, so getMedia and every media query below read the same
		// list.
		this.media = mediaBuilder.build();
		// Display types and the click action are converted here once, so each getter call returns
		// the same objects.
		this.displayTypes = DisplayType.fromData(raw.displayTypes);
		this.clickAction = ClickAction.fromData(raw.clickAction);
	}

	@Override
	public String getGuid() {
		return raw.guid;
	}

	@Override
	public String getFeedUrl() {
		return feedUrl;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public String getFeedVersion() {
		return feedVersion;
	}

	@Nullable
	@Override
	public String getTitle() {
		return raw.title;
	}

	@Override
	public String getSummary() {
		// A missing summary reads as an empty string, matching the interface's non-null return.
		return Strings.nullToEmpty(raw.summary);
	}

	@Nullable
	@Override
	public String getAuthor() {
		return raw.author;
	}

	@Nullable
	@Override
	public String getLink() {
		return raw.link;
	}

	@Nullable
	@Override
	public Long getPubEpoch() {
		return raw.pubEpoch;
	}

	@Nullable
	@Override
	public String getEndDisplay() {
		return raw.endDisplay;
	}

	@Nullable
	@Override
	public String getThumbnailImage() {
		// Uses the first image group. For example, groups [video, image A, image B] give the url
		// of A's entry.
		List<MediaItem> images = getMedia(MediaItem.MediaType.IMAGE);
		return images.isEmpty() ? null : images.get(0).getEntry().getUrl();
	}

	@Override
	public List<MediaItem> getMedia() {
		return media;
	}

	@Override
	public List<MediaItem> getMedia(MediaItem.MediaType... types) {
		// Calling with no types gives an empty wanted list and therefore no media.
		final List<MediaItem.MediaType> wanted = Arrays.asList(types);
		final ImmutableList.Builder<MediaItem> builder = ImmutableList.builder();
		for (MediaItem item : media) {
			if (wanted.contains(item.getType())) {
				builder.add(item);
			}
		}
		return builder.build();
	}

	/**
	 * The type of the first video or audio, else IMAGE, also for an article with no media.
	 */
	@Nullable
	@Override
	public MediaItem.MediaType getPrimaryMediaType() {
		// Media keeps feed order, so this finds the first non-image group. For example, [image,
		// audio, video] gives AUDIO.
		for (MediaItem item : media) {
			if (item.getType() != MediaItem.MediaType.IMAGE) {
				return item.getType();
			}
		}
		return MediaItem.MediaType.IMAGE;
	}

	@Override
	public boolean hasVideoMedia() {
		for (MediaItem item : media) {
			if (item.getType() == MediaItem.MediaType.VIDEO) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasImage() {
		for (MediaItem item : media) {
			if (item.getType() == MediaItem.MediaType.IMAGE) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<DisplayType> getDisplayTypes() {
		return displayTypes;
	}

	@Nullable
	@Override
	public ClickAction getClickAction() {
		return clickAction;
	}

	@Override
	public Style getStyle() {
		// Parsed on each call. A null or unknown style reads as NORMAL.
		return Style.parse(raw.style);
	}

	@Nullable
	@Override
	public PushInfo getPushInfo() {
		return pushInfo;
	}

	@Nullable
	@Override
	public String getAudienceName() {
		return raw.audienceName;
	}

	@Nullable
	@Override
	public String getHtmlContent() {
		return raw.content != null ? raw.content.getHtmlContent() : null;
	}

	@Nullable
	@Override
	public String getNativeContent() {
		return raw.content != null ? raw.content.getNativeContent() : null;
	}

	@Override
	public boolean getAllowFoldAd() {
		ParsedContentData content = raw.content;
		// With no parsed content the fold ad is allowed; otherwise the content's own flag decides.
		return content == null || content.getAllowFoldAd();
	}

	@Override
	public boolean getAllowFooterAd() {
		ParsedContentData content = raw.content;
		// Same rule as the fold ad: no content means allowed.
		return content == null || content.getAllowFooterAd();
	}

	@Override
	public boolean isPointer() {
		return raw.pointer;
	}

	@Override
	public int compareTo(Article other) {
		return Articles.compare(this, other);
	}

	@Override
	public boolean equals(Object obj) {
		// Two articles are equal exactly when Articles.compare reports 0, so any Article
		// implementation can match.
		return obj instanceof Article && compareTo((Article) obj) == 0;
	}

	@Override
	public int hashCode() {
		// Computed from feed url and guid. The guid is never null here because the constructor
		// rejects that case. For example, the value is 31 times the url's hash plus the guid's
		// hash, wrapping on int overflow.
		return feedUrl.hashCode() * 31 + raw.guid.hashCode();
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("guid", raw.guid).add("title", raw.title).toString();
	}
}
