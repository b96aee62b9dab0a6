package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.obdaro.mlndata.content.uri.MlnUri;

import java.util.Arrays;

import rx.functions.Func1;

/**
 * Helpers for subcategories.
 */
public enum Subcategories {
	;

	/**
	 * Keeps the subcategories of any of the given types.
	 */
	public static Func1<Subcategory, Boolean> getTypeFilter(final SubcategoryType... types) {
		return new Func1<Subcategory, Boolean>() {
			@Override
			public Boolean call(Subcategory subcategory) {
				// With no types given, nothing matches.
				return Arrays.asList(types).contains(subcategory.getSubcategoryType());
			}
		};
	}

	/**
	 * The link that opens the subcategory.
	 */
	public static MlnUri getUri(Subcategory subcategory) {
		// The subcategory must have a parent. The link carries the parent's id first, then the
		// subcategory's.
		return new MlnNavUri(subcategory.getParent().getId(), subcategory.getId());
	}
}
