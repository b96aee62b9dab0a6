package com.obdaro.mlndata.network;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

import org.jetbrains.annotations.Nullable;

/**
 * A url whose query values can be replaced one at a time, e.g. the placeholders of an ad url.
 */
public class ModifiableURL {
	private final HttpUrl base;
	/**
	 * Mutable name/value pairs keep the original order and duplicates. A name without "=" has a
	 * null value.
	 */
	private final List<String[]> query = new ArrayList<>();

	private ModifiableURL(HttpUrl url) {
		this.base = url.newBuilder().query(null).build();
		for (int i = 0; i < url.querySize(); i++) {
			query.add(new String[]{url.queryParameterName(i), url.queryParameterValue(i)});
		}
	}

	/**
	 * @return null when the text is not an http or https url
	 */
	@Nullable
	public static ModifiableURL parse(String url) {
		final HttpUrl parsed = HttpUrl.parse(url);
		return parsed != null ? new ModifiableURL(parsed) : null;
	}

	/**
	 * Sets the first query parameter whose value is the given one to the new value (null gives an
	 * empty value); the others stay as they are.
	 *
	 * @return whether a parameter had the value
	 */
	public boolean replaceFirstMatchingValue(String value, @Nullable String newValue) {
		// With "?w=SIZE&h=SIZE", replacing "SIZE" by "300" gives "?w=300&h=SIZE".
		for (String[] parameter : query) {
			// Null values never equal the search value, so valueless parameters are never
			// replaced.
			if (value.equals(parameter[1])) {
				parameter[1] = Strings.nullToEmpty(newValue);
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		final HttpUrl.Builder builder = base.newBuilder();
		for (String[] parameter : query) {
			builder.addQueryParameter(parameter[0], parameter[1]);
		}
		return builder.build().toString();
	}
}
