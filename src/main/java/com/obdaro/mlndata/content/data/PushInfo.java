/*
 * Plain value holding a channel id, its channel type and an optional source name, set once in the
 * constructor and read through getters.
 */
package com.obdaro.mlndata.content.data;

import com.obdaro.mlndata.content.ChannelType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PushInfo {
	@NotNull private String channelId;
	@NotNull private ChannelType channelType;
	@Nullable private String sourceName;

	public PushInfo(String channelId, ChannelType channelType, @Nullable String sourceName) {
		this.channelId = channelId;
		this.channelType = channelType;
		this.sourceName = sourceName;
	}

	public String getChannelId() {
		return channelId;
	}

	public ChannelType getChannelType() {
		return channelType;
	}

	@Nullable
	public String getSourceName() {
		return sourceName;
	}

	@Override
	public String toString() {
		// A null source name prints as the text null, and the result ends with a trailing space.
		return "channelId:" + channelId + ", channelType:" + channelType + ", sourceName:" + sourceName + " ";
	}
}
