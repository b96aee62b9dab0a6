/*
 * Gson holder for one subcategory of the content structure file, filled through Expose fields and
 * read only through getters. BaseSubcategory wraps it and derives the typed values. Every list
 * getter returns an empty list in place of a missing array.
 */
package com.obdaro.mlndata.content.data;

import com.google.gson.annotations.Expose;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A subcategory as the content structure file gives it; live is "1" or "0".
 */
public class SubcategoryData {
	@Expose
	private String id;
	@Expose
	private String name;
	/**
	 * Raw type id. SubcategoryType.getType maps it to a type, and unknown ids become UNKNOWN.
	 */
	@Expose
	private String type;
	@Expose
	private String live;
	/**
	 * Support tags such as "android" and "ott". BaseSubcategory.convertDevicesToMask turns them
	 * into bits.
	 */
	@Expose
	private List<String> devices;
	/**
	 * Surfaces through BaseSubcategory.isMetered.
	 */
	@Expose
	private boolean countable;
	@Expose
	private int itemCount;
	/**
	 * Feed urls, which become the subcategory's paths.
	 */
	@Expose
	private List<String> feeds;
	@Expose
	@Nullable
	private String description;
	@Expose
	@Nullable
	private String imageUrl;
	@Expose
	@Nullable
	private String defaultImage;
	/**
	 * BaseSubcategory builds push info only when this is present together with a recognised
	 * pushChannelType.
	 */
	@Expose
	@Nullable
	private String pushChannelId;
	@Expose
	@Nullable
	private String pushChannelType;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getLive() {
		return live;
	}

	public List<String> getDevices() {
		return devices != null ? devices : Collections.<String>emptyList();
	}

	public boolean isCountable() {
		return countable;
	}

	public int getItemCount() {
		return itemCount;
	}

	public List<String> getFeeds() {
		return feeds != null ? feeds : Collections.<String>emptyList();
	}

	@Nullable
	public String getDescription() {
		return description;
	}

	@Nullable
	public String getImageUrl() {
		return imageUrl;
	}

	@Nullable
	public String getDefaultImage() {
		return defaultImage;
	}

	@Nullable
	public String getPushChannelId() {
		return pushChannelId;
	}

	@Nullable
	public String getPushChannelType() {
		return pushChannelType;
	}
}
