package com.obdaro.mlndata.content.impl;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * Content that the reader can share as a link.
 */
public interface Shareable {
	/**
	 * Null when there is nothing to share; otherwise url is set and title may be null.
	 */
	@Nullable
	Share getShareData();

	class Share implements Serializable {
		@Nullable
		public final String title;
		public final String url;

		public Share(@Nullable String title, String url) {
			this.title = title;
			this.url = url;
		}
	}
}
