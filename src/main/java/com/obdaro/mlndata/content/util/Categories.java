/*
 * Enum with no constants, used only as a holder of static helpers for Guava and Rx pipelines over
 * categories.
 */
package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Function;

import rx.functions.Func1;

/**
 * Helpers for categories.
 */
public enum Categories {
	;

	/**
	 * Maps a category to whatever iterable its getSubcategories returns.
	 */
	public static final Function<Category, Iterable<Subcategory>> TO_SUBCATS = new Function<Category, Iterable<Subcategory>>() {
		@Override
		public Iterable<Subcategory> apply(Category category) {
			return category.getSubcategories();
		}
	};

	/**
	 * Builds a filter that keeps only categories whose int type equals the given one exactly.
	 */
	public static Func1<Category, Boolean> getTypeFilter(@Category.CategoryType final int type) {
		return new Func1<Category, Boolean>() {
			@Override
			public Boolean call(Category category) {
				return category.getType() == type;
			}
		};
	}
}
