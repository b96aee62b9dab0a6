package com.obdaro.mlndata.content;

import org.jetbrains.annotations.Nullable;

/**
 * The kind of push channel an alert comes from; contentType is the name the feeds and the stored
 * channel lists use.
 */
public enum ChannelType {
	/**
	 * These contentType strings appear in feeds and stored channel lists, so renaming one stops
	 * existing data from matching.
	 */
	TOPIC("topic"),
	WEATHER("weather");

	public final String contentType;

	ChannelType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Matches the contentType without regard to case; a null or unknown value gives null.
	 */
	@Nullable
	public static ChannelType parse(@Nullable String contentType) {
		for (ChannelType type : values()) {
			// equalsIgnoreCase returns false for a null argument, so a null contentType falls
			// through to the final null.
			if (type.contentType.equalsIgnoreCase(contentType)) {
				return type;
			}
		}
		return null;
	}
}
