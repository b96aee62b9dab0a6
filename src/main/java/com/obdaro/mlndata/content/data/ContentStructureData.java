/*
 * Top-level Gson holder of the content structure file. Its getter returns an empty list when the
 * categories array is missing.
 */
package com.obdaro.mlndata.content.data;

import com.google.gson.annotations.Expose;

import java.util.Collections;
import java.util.List;

/**
 * An app's content structure file: {"categories": [...]}.
 */
public class ContentStructureData {
	@Expose
	private List<CategoryData> categories;

	public List<CategoryData> getCategories() {
		return categories != null ? categories : Collections.<CategoryData>emptyList();
	}
}
