package com.obdaro.mlndata.content.util;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers for setting and data strings.
 */
public enum StringUtils {
	;

	/**
	 * True for a whole number other than 0; null, empty and non-numbers are false.
	 */
	public static boolean testIntegerTruth(@Nullable String value) {
		if (value == null) {
			return false;
		}
		try {
			// "-1" counts as true. "3000000000" overflows int and counts as false.
			return Integer.parseInt(value.trim()) != 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
