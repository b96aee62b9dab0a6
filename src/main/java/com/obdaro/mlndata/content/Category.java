package com.obdaro.mlndata.content;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * A top level group of the app's content, holding its subcategories in display order.
 */
public interface Category extends ContentStructureElement {
	/**
	 * The category's kind, as the content feed numbers it (1 is shown on the home screen).
	 */
	@Retention(RetentionPolicy.SOURCE)
	@interface CategoryType {
	}

	/**
	 * CategoryType has source retention only, so at run time this is a plain int taken from the
	 * feed.
	 */
	@CategoryType
	int getType();

	boolean isLive();

	List<Subcategory> getSubcategories();
}
