package com.obdaro.mlndata.channels.utils;

import com.obdaro.mlndata.channels.users.UserChannel;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnUris;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Helpers for storing channels.
 */
public enum ChannelUtils {
	/**
	 * An enum with no constants, used only as a holder of static helpers that cannot be
	 * instantiated.
	 */
	;

	/**
	 * The hierarchy adapter, unlike registerTypeAdapter, also covers every subtype of MlnUri.
	 */
	private static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(UserChannel.class, new UserChannel.GsonAdapter())
			.registerTypeHierarchyAdapter(MlnUri.class, new UriAdapter())
			.create();

	/**
	 * The Gson that channel stores read and write with: user channels in their own format, links as
	 * their mln:// text.
	 */
	public static Gson gson() {
		return GSON;
	}

	/**
	 * A link that no longer parses reads back as null.
	 */
	private static class UriAdapter implements JsonSerializer<MlnUri>, JsonDeserializer<MlnUri> {
		@Override
		public JsonElement serialize(MlnUri src, Type typeOfSrc, JsonSerializationContext context) {
			// Written as a plain JSON string, the same form that deserialize reads back.
			return new JsonPrimitive(src.asStringUrl());
		}

		@Override
		public MlnUri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			// orNull turns an unparseable link into null instead of throwing, so one bad link does
			// not abort the whole read.
			return MlnUris.tryParseUri(json.getAsString()).orNull();
		}
	}
}
