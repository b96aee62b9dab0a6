package com.obdaro.mlndata.content;

/**
 * A named element of an app's content structure: a category or a subcategory.
 */
public interface ContentStructureElement {
	/**
	 * Taken from the content structure file without checks, so it is null when the file omits the
	 * id.
	 */
	String getId();

	String getName();
}
