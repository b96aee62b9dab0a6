package com.obdaro.mlndata.channels.users;

import com.google.gson.annotations.Expose;

/**
 * The channel settings of the older stored format: {"userPush": true}.
 */
public class UserChannelConfig {
	/**
	 * When the stored object has no userPush key, the field keeps Java's default of false.
	 */
	@Expose
	private boolean userPush;

	public boolean isUserPush() {
		return userPush;
	}
}
