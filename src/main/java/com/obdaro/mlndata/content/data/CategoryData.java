/*
 * Plain Gson holder for one category of the content structure file, filled only through its Expose
 * fields and read through getters.
 */
package com.obdaro.mlndata.content.data;

import com.google.gson.annotations.Expose;

import java.util.Collections;
import java.util.List;

/**
 * A category as the content structure file gives it.
 */
public class CategoryData {
	@Expose
	private String id;
	@Expose
	private String name;
	@Expose
	private int type;
	/**
	 * Kept as text. BaseCategory turns it into a boolean with StringUtils.testIntegerTruth.
	 */
	@Expose
	private String live;
	@Expose
	private List<SubcategoryData> subcategories;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public String getLive() {
		return live;
	}

	public List<SubcategoryData> getSubcategories() {
		// A missing subcategories array gives an empty list, so callers can loop without a null
		// check.
		return subcategories != null ? subcategories : Collections.<SubcategoryData>emptyList();
	}
}
