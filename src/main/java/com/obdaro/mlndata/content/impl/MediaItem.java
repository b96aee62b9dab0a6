package com.obdaro.mlndata.content.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.List;

/**
 * A picture, video or sound of an article, with its renditions; the first entry is the main one.
 */
public class MediaItem implements Serializable {
	public enum MediaType {
		IMAGE, VIDEO, AUDIO
	}

	private final MediaType type;
	private final List<MediaEntry> entries;

	public MediaItem(MediaType type, List<MediaEntry> entries) {
		// An empty list throws IllegalArgumentException, so getEntry always finds index 0.
		Preconditions.checkArgument(!entries.isEmpty(), "Media item without entries");
		this.type = type;
		this.entries = ImmutableList.copyOf(entries);
		for (MediaEntry entry : this.entries) {
			// Only the list is copied; the entries are shared, so an entry put in two items keeps
			// the later item's type.
			entry.setMediaClass(type);
		}
	}

	public MediaType getType() {
		return type;
	}

	public MediaEntry getEntry() {
		return entries.get(0);
	}

	public MediaEntry get(int index) {
		return entries.get(index);
	}
}
