/*
 * Holds one feed item as Gson reads it, as public nullable fields that BaseArticle later checks
 * and wraps. The nested Adapter deserializes each item with a separate Gson limited to Expose
 * fields. Items are therefore read the same way whatever Gson the enclosing feed uses.
 */
package com.obdaro.mlndata.content.data;

import com.obdaro.mlndata.content.impl.MediaEntry;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * An article item of a feed file, as read; BaseArticle checks and converts it.
 */
public class RawArticleContainer {
	/**
	 * Required: BaseArticle rejects an item whose guid is null or empty.
	 */
	@Expose
	public String guid;
	@Expose
	@Nullable
	public String title;
	@Expose
	@Nullable
	public String summary;
	@Expose
	@Nullable
	public String author;
	@Expose
	@Nullable
	public String link;
	@Expose
	@Nullable
	public Long pubEpoch;
	@Expose
	@Nullable
	public String endDisplay;
	@Expose
	@Nullable
	public String style;
	@Expose
	@Nullable
	public String audienceName;
	/**
	 * Reads as false when the JSON has no pointer value.
	 */
	@Expose
	public boolean pointer;
	@Expose
	@Nullable
	public List<String> displayTypes;
	@Expose
	@Nullable
	public List<ClickActionData> clickAction;
	@Expose
	@Nullable
	public List<Media> media;
	@Expose
	@Nullable
	public ParsedContentData content;

	/**
	 * One media group of an item: its type text, for example "image", and its entries. BaseArticle
	 * skips a group that has no entries.
	 */
	public static class Media {
		@Expose
		public String type;
		@Expose
		public List<MediaEntry> entries;

		public List<MediaEntry> getEntries() {
			return entries != null ? entries : Collections.<MediaEntry>emptyList();
		}
	}

	/**
	 * Reads an item with its own Gson, so a feed's Gson can register this adapter for the items.
	 */
	public static class Adapter implements JsonDeserializer<RawArticleContainer> {
		/**
		 * Built once and shared. Gson instances are thread-safe, so concurrent feed parses can use
		 * it.
		 */
		private static final Gson ITEM_GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

		@Override
		public RawArticleContainer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			// The context is ignored, so adapters registered on the calling Gson do not apply
			// inside an item.
			return ITEM_GSON.fromJson(json, RawArticleContainer.class);
		}
	}
}
