package com.obdaro.mlndata.content.impl;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * One rendition of a media item: where it is, its size and its captions.
 */
public class MediaEntry implements Serializable {
	@Expose
	private String url;
	@Expose
	@Nullable
	private String title;
	@Expose
	@Nullable
	private String description;
	@Expose
	@Nullable
	private String credit;
	/**
	 * Gson leaves width and height at 0 when the JSON has none.
	 */
	@Expose
	private int width;
	@Expose
	private int height;
	/** length in seconds, for audio and video */
	@Expose
	@Nullable
	private Integer duration;

	/** set from the item that holds this entry */
	private MediaItem.MediaType mediaClass;

	public String getUrl() {
		return url;
	}

	@Nullable
	public String getTitle() {
		return title;
	}

	@Nullable
	public String getDescription() {
		return description;
	}

	@Nullable
	public String getCredit() {
		return credit;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Nullable
	public Integer getDuration() {
		return duration;
	}

	public MediaItem.MediaType getMediaClass() {
		return mediaClass;
	}

	/**
	 * Package-private, so only MediaItem's constructor sets it. An entry that no item holds keeps
	 * a null class.
	 */
	void setMediaClass(MediaItem.MediaType mediaClass) {
		this.mediaClass = mediaClass;
	}
}
