package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.util.AppSettings;
import com.google.common.base.Optional;

import rx.functions.Func1;

/**
 * Looks up app settings by a key from AppSettings.Key, returning an Optional so that a missing
 * setting is absent rather than null.
 */
public interface SettingRetriever {
	/**
	 * @param key the key to look up. One of {@link AppSettings.Key}.
	 * @return      the setting value for the key
	 */
	public Optional<String> getSettingForKey(@AppSettings.Key String key);

	/**
	 * @param key the key to look up. One of {@link AppSettings.Key}.
	 * @param transform the method to use to transform the raw string value to an object
	 * @return      the setting value for the key, transformed using transform.
	 */
	public <T> Optional<T> getSettingForKey(@AppSettings.Key String key, Func1<String, T> transform);
}
