/*
 * Adapts a SubcategoryData to Subcategory under a given parent, deriving typed values from the raw
 * strings on each call instead of caching them. The feed urls serve as its paths, and their joined
 * form serves as the set key. The push channel fields become a PushInfo only when both are usable.
 * A static helper converts device support tags into a bit mask.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ChannelType;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.data.PushInfo;
import com.obdaro.mlndata.content.data.SubcategoryData;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A subcategory of a BaseCategory; its feeds are the data's feed urls.
 */
public class BaseSubcategory implements Subcategory {
	/**
	 * Bits set by convertDevicesToMask: android sets 1 and ott sets 2.
	 */
	private static final int MASK_ANDROID = 1;
	private static final int MASK_OTT = 2;

	private final Category parent;
	private final SubcategoryData data;

	public BaseSubcategory(Category parent, SubcategoryData data) {
		this.parent = parent;
		this.data = data;
	}

	/**
	 * Unknown tags add nothing, so a list of only unknown tags gives 0.
	 */
	public static int convertDevicesToMask(List<String> supportTags) {
		int mask = 0;
		// Case is ignored, and duplicate tags set the same bit again. For example, ["Android",
		// "OTT", "tv"] gives 1 | 2 = 3.
		for (String tag : supportTags) {
			if (SUPPORT_ANDROID.equalsIgnoreCase(tag)) {
				mask |= MASK_ANDROID;
			} else if (SUPPORT_OTT.equalsIgnoreCase(tag)) {
				mask |= MASK_OTT;
			}
		}
		return mask;
	}

	@Override
	public String getId() {
		return data.getId();
	}

	@Override
	public String getName() {
		return data.getName();
	}

	@Override
	public Category getParent() {
		return parent;
	}

	@Override
	public SubcategoryType getSubcategoryType() {
		// Parsed again on each call. A missing or unknown type gives UNKNOWN.
		return SubcategoryType.getType(data.getType());
	}

	@Nullable
	@Override
	public String getDescription() {
		return data.getDescription();
	}

	@Nullable
	@Override
	public String getImageUrl() {
		return data.getImageUrl();
	}

	@Nullable
	@Override
	public String getDefaultImage() {
		return data.getDefaultImage();
	}

	@Override
	public List<String> getPaths() {
		return data.getFeeds();
	}

	/**
	 * Null unless the data names both a channel id and a known channel type.
	 */
	@Nullable
	@Override
	public PushInfo getPushInfo() {
		// The type is parsed without regard to case. For example, id "alerts" with type "Weather"
		// gives a WEATHER PushInfo named after the subcategory, while type "sms" gives null.
		final ChannelType type = ChannelType.parse(data.getPushChannelType());
		return data.getPushChannelId() != null && type != null ? new PushInfo(data.getPushChannelId(), type, data.getName()) : null;
	}

	@Override
	public String getHashCodeForSet() {
		// Providers with the same feeds in the same order share a key. For example, ["a", "b"]
		// gives "a|b", and no feeds give an empty key.
		return Joiner.on('|').join(getPaths());
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("id", getId()).add("name", getName()).add("type", data.getType()).toString();
	}

	@Override
	public boolean isMetered() {
		// Taken from the structure file's countable flag.
		return data.isCountable();
	}
}
