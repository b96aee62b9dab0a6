package com.obdaro.mlndata.content.util;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import org.jetbrains.annotations.Nullable;

import rx.functions.Func1;

/**
 * Bridges between Rx functions and Guava's, and parsers for setting values.
 */
public enum RxDataUtils {
	;

	/** "true" (any case) and non-zero numbers are true */
	public static final Func1<String, Boolean> STRING_AS_BOOLEAN = new Func1<String, Boolean>() {
		@Override
		public Boolean call(String value) {
			// The value must not be null. " TRUE " and "2" give true; "0", "yes" and "" give
			// false.
			return Boolean.parseBoolean(value.trim()) || StringUtils.testIntegerTruth(value);
		}
	};

	/** null when the value is not a number */
	public static final Func1<String, Double> STRING_AS_DOUBLE = new Func1<String, Double>() {
		@Nullable
		@Override
		public Double call(String value) {
			try {
				// Surrounding spaces are trimmed, and "1e3" gives 1000.0.
				return Double.valueOf(value.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
	};

	/** null when the value is not a whole number */
	public static final Func1<String, Integer> STRING_AS_INTEGER = new Func1<String, Integer>() {
		@Nullable
		@Override
		public Integer call(String value) {
			try {
				// "1.5" and numbers beyond int range give null.
				return Integer.valueOf(value.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
	};

	/**
	 * A null result of the filter counts as false.
	 */
	public static <T> Predicate<T> filterAsPredicate(final Func1<? super T, Boolean> filter) {
		return new Predicate<T>() {
			@Override
			public boolean apply(@Nullable T input) {
				return Boolean.TRUE.equals(filter.call(input));
			}
		};
	}

	public static <F, T> Function<F, T> funcAsFunction(final Func1<? super F, ? extends T> func) {
		return new Function<F, T>() {
			@Override
			public T apply(@Nullable F input) {
				// A null input is handed to the Rx function unchanged.
				return func.call(input);
			}
		};
	}
}
