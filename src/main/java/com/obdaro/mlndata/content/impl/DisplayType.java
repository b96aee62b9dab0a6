/*
 * Layouts a content item can be shown in, parsed from raw strings by case-insensitive name.
 */
package com.obdaro.mlndata.content.impl;

import com.google.common.collect.ImmutableList;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public enum DisplayType {
	IMAGE_GALLERY_1UP,
	IMAGE_GALLERY_2UP,
	IMAGE_GALLERY_3UP,
	IMAGE_GALLERY_4UP,
	IMAGE_GALLERY_5UP,
	IMAGE_GALLERY_SCROLLER,
	ARTICLE,
	ARTICLE_CONDENSED;

	@Nullable
	public static DisplayType parse(String displayType) {
		try {
			return valueOf(displayType.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static List<DisplayType> fromData(@Nullable List<String> data) {
		// The LinkedHashSet drops repeats while keeping first-seen order, and unknown names are
		// skipped; e.g. ["article", "ARTICLE", "x"] gives [ARTICLE]. A null list gives an empty
		// list.
		LinkedHashSet<DisplayType> toRet = new LinkedHashSet<DisplayType>();
		if (data != null) {
			for(String it : data){
				DisplayType type = DisplayType.parse(it);
				if(type != null){
					toRet.add(type);
				}
			}
		}
		return ImmutableList.copyOf(toRet);
	}
}
