package com.obdaro.mlndata.content;

/**
 * One name/value pair of an app's settings; the names are the keys of AppSettings.
 */
public interface AppSetting {
	/**
	 * getValue can be null when the settings file maps a key to JSON null.
	 */
	String getName();

	String getValue();
}
