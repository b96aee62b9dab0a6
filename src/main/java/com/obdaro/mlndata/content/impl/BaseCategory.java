/*
 * Wraps a CategoryData and builds its subcategories once, at construction, from a SubcategoryData
 * list passed separately from the data's own list. The id, name and type read straight through to
 * the data. Liveness is derived from the live text on each call.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.data.CategoryData;
import com.obdaro.mlndata.content.data.SubcategoryData;
import com.obdaro.mlndata.content.util.StringUtils;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A category built from its data and the subcategories that passed the converter's filters.
 */
public class BaseCategory implements Category {
	private final CategoryData data;
	private final List<Subcategory> subcategories;

	public BaseCategory(CategoryData data, List<SubcategoryData> subcategoryData) {
		this.data = data;
		final ImmutableList.Builder<Subcategory> builder = ImmutableList.builder();
		// Each subcategory receives this category as its parent while the constructor is still
		// running. The subcategories only store that reference.
		for (SubcategoryData subcategory : subcategoryData) {
			builder.add(new BaseSubcategory(this, subcategory));
		}
		this.subcategories = builder.build();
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
	public int getType() {
		return data.getType();
	}

	@Override
	public boolean isLive() {
		// Passes the live text, such as "1" or "0", to StringUtils.testIntegerTruth on every call.
		return StringUtils.testIntegerTruth(data.getLive());
	}

	@Override
	public List<Subcategory> getSubcategories() {
		return subcategories;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("id", getId()).add("name", getName()).toString();
	}
}
