package com.obdaro.mlndata.content.data;

import com.google.gson.annotations.Expose;

/**
 * Where a tap on an article leads: a screen type and an mln:// link.
 */
public class ClickActionData {
	/**
	 * Both fields stay null when the item omits them; nothing here checks them.
	 */
	@Expose
	private String screenType;
	@Expose
	private String contentUri;

	public String getScreenType() {
		return screenType;
	}

	public String getContentUri() {
		return contentUri;
	}
}
