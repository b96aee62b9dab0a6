/*
 * Gson holder of one feed file: its version text and its raw items. A missing items array reads as
 * an empty list, so converters can iterate directly.
 */
package com.obdaro.mlndata.content.data;

import com.google.gson.annotations.Expose;

import java.util.Collections;
import java.util.List;

/**
 * A feed file: {"version": "...", "items": [article, ...]}.
 */
public class FeedData {
	@Expose
	private String version;
	@Expose
	private List<RawArticleContainer> items;

	public String getVersion() {
		return version;
	}

	public List<RawArticleContainer> getItems() {
		return items != null ? items : Collections.<RawArticleContainer>emptyList();
	}
}
