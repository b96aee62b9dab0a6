package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.AppSetting;
import com.obdaro.mlndata.content.data.SettingsData;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

/**
 * A setting read from an app's settings file.
 */
public class BaseAppSetting implements AppSetting {
	private final String name;
	private final String value;

	public BaseAppSetting(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * One setting per entry of the file's settings object, in file order.
	 */
	public static List<AppSetting> parseSettingsData(SettingsData data) {
		ImmutableList.Builder<AppSetting> builder = ImmutableList.builder();
		// The settings keep the map's iteration order.
		for (Map.Entry<String, String> entry : data.getSettings().entrySet()) {
			// Each element is a new BaseAppSetting, so ImmutableList's ban on null elements never
			// trips, even for a null value.
			builder.add(new BaseAppSetting(entry.getKey(), entry.getValue()));
		}
		return builder.build();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value;
	}
}
