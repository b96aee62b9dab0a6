package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.data.PushInfo;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Names the feeds whose articles make up one stream.
 */
public interface FeedPathProvider {
	/**
	 * Never null from BaseSubcategory, which gives an empty list when the data has no feeds.
	 */
	List<String> getPaths();

	/**
	 * @return the push channel of the feeds' articles, null when they are not push alerts
	 */
	@Nullable
	PushInfo getPushInfo();

	/**
	 * @return a key that is equal for providers of the same set of feeds
	 */
	String getHashCodeForSet();
}
