/*
 * Gson-mapped holder for parsed content, carrying HTML and native markup (read from the JSON key
 * "native") plus two optional ad permissions.
 */
package com.obdaro.mlndata.content.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.Nullable;

public class ParsedContentData {
	@Expose
	private String html;

	@Expose
	@SerializedName("native")
	private String nativeContent;

	@Expose
	@Nullable
	private Boolean allowFoldAd;

	@Expose
	@Nullable
	private Boolean allowFooterAd;

	public String getNativeContent() {
		return nativeContent;
	}

	public String getHtmlContent() {
		return html;
	}

	/**
	 * A missing flag counts as allowed: null and true both give true, and only an explicit false
	 * gives false.
	 */
	public boolean getAllowFoldAd() {
		return allowFoldAd == null || allowFoldAd;
	}

	public boolean getAllowFooterAd() {
		return allowFooterAd == null || allowFooterAd;
	}
}
