package com.obdaro.mlndata.content;

import android.support.annotation.StringDef;

import com.obdaro.mlndata.content.data.PushInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.jetbrains.annotations.Nullable;

/**
 * A section of a category; its feeds give the articles it shows.
 */
public interface Subcategory extends ContentStructureElement, FeedPathProvider {
	/**
	 * These are the tag strings of the data's devices list. BaseSubcategory matches them without
	 * regard to case.
	 */
	String SUPPORT_ANDROID = "android";
	String SUPPORT_OTT = "ott";

	/**
	 * The device kinds a subcategory can be shown on.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@StringDef({SUPPORT_ANDROID, SUPPORT_OTT})
	@interface SupportTag {
	}

	/**
	 * BaseSubcategory keeps the category that built it, so the category and its subcategories
	 * reference each other.
	 */
	Category getParent();

	SubcategoryType getSubcategoryType();

	@Nullable
	String getDescription();

	@Nullable
	String getImageUrl();

	@Nullable
	String getDefaultImage();

	@Nullable
	@Override
	PushInfo getPushInfo();

	/** whether its articles count toward the paywall's meter */
	boolean isMetered();
}
