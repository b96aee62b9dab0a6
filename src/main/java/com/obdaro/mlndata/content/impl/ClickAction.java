/*
 * Models what a tap should open: a content URI paired with the kind of screen to show it in.
 * fromData turns raw action records into one such action by parsing each record's screen type and
 * URI and keeping the first record where both parse, and the resulting action compares by value.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.data.ClickActionData;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnUris;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClickAction {
	public enum ScreenType {
		IMAGE_VIEWER, IMAGE_GALLERY, VIDEO_VIEWER, VIDEO_GALLERY, ARTICLE_VIEWER, SUBCATEGORY_VIEWER;

		/**
		 * Case-insensitive lookup that returns null for a null value or for a name matching no
		 * constant, so callers test for null instead of catching.
		 */
		public static ScreenType parse(@Nullable String value) {
			try {
				return value != null ? ScreenType.valueOf(value.toUpperCase(Locale.ROOT)) : null;
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	}

	/**
	 * Entries are tried in list order and later valid entries are ignored; e.g. a first entry with
	 * screen type "image_viewer" but an unparsable URI is skipped, and a valid second entry is
	 * returned. A null or empty list, or one with no valid entry, gives null.
	 */
	public static @Nullable ClickAction fromData(@Nullable List<ClickActionData> data) {
		if (data != null) {
			for (ClickActionData it : data) {
				ScreenType screenType = ScreenType.parse(it.getScreenType());
				Optional<MlnUri> uri = MlnUris.tryParseUri(it.getContentUri());
				if (screenType != null && uri.isPresent()) {
					return new ClickAction(uri.get(), screenType);
				}
			}
		}
		return null;
	}

	@NotNull
	private final MlnUri contentUri;
	@NotNull
	private final ScreenType screenType;

	public ClickAction(@NotNull MlnUri contentUri, @NotNull ScreenType screenType) {

		this.contentUri = contentUri;
		this.screenType = screenType;
	}

	@NotNull
	public MlnUri getContentUri() {
		return contentUri;
	}

	@NotNull
	public ScreenType getScreenType() {
		return screenType;
	}

	/**
	 * Equality and hash use the screen type and the content URI, so actions that open different
	 * content differ.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj != null && obj instanceof ClickAction && Objects.equal(screenType, ((ClickAction) obj).screenType)
				&& Objects.equal(contentUri, ((ClickAction) obj).contentUri);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(screenType, contentUri);
	}
}
