/*
 * Gson holder of an app's settings file, exposing its flat key/value map. The map is empty when
 * the file has no settings object.
 */
package com.obdaro.mlndata.content.data;

import com.google.gson.annotations.Expose;

import java.util.Collections;
import java.util.Map;

/**
 * An app's settings file: {"settings": {"KEY": "value", ...}}.
 */
public class SettingsData {
	@Expose
	private Map<String, String> settings;

	public Map<String, String> getSettings() {
		return settings != null ? settings : Collections.<String, String>emptyMap();
	}
}
