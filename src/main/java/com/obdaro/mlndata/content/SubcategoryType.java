package com.obdaro.mlndata.content;

import org.jetbrains.annotations.Nullable;

import java.util.Locale;

/**
 * The kind of screen a subcategory is shown in, with the id the content feed and mln:// links use
 * for it.
 */
public enum SubcategoryType {
	ARTICLE("article", "Article"),
	/**
	 * The ids differ from the constant names: feeds say "news" for ARTICLE_STREAM and "audio" for
	 * AUDIO_STREAM.
	 */
	ARTICLE_STREAM("news", "Stream"),
	PHOTO_GALLERY("photos", "Gallery"),
	VIDEO("video", "Video"),
	VIDEO_STREAM("video_stream", "Video Stream"),
	AUDIO_STREAM("audio", "Audio"),
	WEATHER("weather", "Weather"),
	RADAR("radar", "Radar"),
	PUSH("push", "Alerts"),
	UNKNOWN("unknown", "Unknown");

	private final String typeId;
	private final String displayableName;

	SubcategoryType(String typeId, String displayableName) {
		this.typeId = typeId;
		this.displayableName = displayableName;
	}

	/**
	 * Matches the id without regard to case; a null or unknown id gives UNKNOWN.
	 */
	public static SubcategoryType getType(@Nullable String typeId) {
		if (typeId != null) {
			for (SubcategoryType type : values()) {
				// Only the argument is lowercased, since the stored ids are already lowercase, so
				// "NEWS" matches ARTICLE_STREAM.
				if (type.typeId.equals(typeId.toLowerCase(Locale.US))) {
					return type;
				}
			}
		}
		return UNKNOWN;
	}

	/**
	 * type must not be null. Unlike getDisplayableName, this does not fall back to UNKNOWN.
	 */
	public static String getTypeId(SubcategoryType type) {
		return type.typeId;
	}

	public static String getDisplayableName(@Nullable SubcategoryType type) {
		// A null type reads as "Unknown" rather than throwing.
		return (type != null ? type : UNKNOWN).displayableName;
	}
}
