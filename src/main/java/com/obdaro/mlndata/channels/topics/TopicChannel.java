/*
 * Immutable push channel for one topic, identified by its topic id and carrying an optional
 * display name, image URL and content URI. Equality, hashing and the string form are delegated to
 * PushChannels, so two topic channels with the same id and type are equal whatever their name,
 * image or URI. The nested Gson adapter maps it to and from a flat JSON object of topicId, name
 * and imageUrl. The content URI is never written, and it always comes back as null.
 */
package com.obdaro.mlndata.channels.topics;

import com.obdaro.mlndata.channels.PushChannel;
import com.obdaro.mlndata.channels.utils.PushChannels;
import com.obdaro.mlndata.content.ChannelType;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.google.common.reflect.TypeToken;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Type;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TopicChannel implements PushChannel.Topic {
	/**
	 * Gson type token for reading or writing a whole List of topic channels, since the generic
	 * element type is erased at runtime.
	 */
	public static final Type LIST_TYPE = new TypeToken<List<TopicChannel>>() {
	}.getType();

	@NotNull
	private final String topicId;
	@Nullable
	private final String name;
	@Nullable
	private final String imageUrl;
	@Nullable
	private final MlnUri contentUri;

	public TopicChannel(@NotNull String topicId, @Nullable String name, @Nullable String imageUrl, @Nullable MlnUri contentUri) {
		this.topicId = topicId;
		this.name = name;
		this.imageUrl = imageUrl;
		this.contentUri = contentUri;
	}

	@Nullable
	public String getImageUrl() {
		return imageUrl;
	}

	@Override
	@NotNull
	public ChannelType getType() {
		return ChannelType.TOPIC;
	}

	@Override
	@Nullable
	public String getName() {
		return name;
	}

	@Override
	@NotNull
	public String getId() {
		return topicId;
	}

	@Nullable
	@Override
	public MlnUri contentUri() {
		return contentUri;
	}

	@Override
	public boolean equals(Object o) {
		// Only id and type are compared, through PushChannels; hashCode hashes the id alone, which
		// stays consistent because equal channels share an id.
		return o != null && o instanceof TopicChannel && PushChannels.areEqual(this, (PushChannel) o);
	}

	@Override
	public int hashCode() {
		return PushChannels.hashCode(this);
	}

	@Override
	public String toString() {
		return PushChannels.toStringHelper(this).toString();
	}

	@Override
	public boolean isPushEnabled() {
		// Topic channels report push as enabled unconditionally.
		return true;
	}

	public static class GsonAdapter implements JsonDeserializer<TopicChannel>, JsonSerializer<TopicChannel> {

		@Override
		public TopicChannel deserialize(
				JsonElement json,
				Type typeOfT,
				JsonDeserializationContext context
		) throws JsonParseException {
			// Parsing goes into the mutable Data holder first so a null id can be checked before
			// the immutable channel is built; JSON without topicId raises JsonParseException.
			Data topicChannelData = context.deserialize(json, Data.class);
			if (topicChannelData.topicId == null) {
				throw new JsonParseException("TopicChannel requires non-null topicId");
			} else {
				return new TopicChannel(topicChannelData.topicId, topicChannelData.name, topicChannelData.imageUrl, null);
			}
		}

		@Override
		public JsonElement serialize(TopicChannel src, Type typeOfSrc, JsonSerializationContext context) {
			Data data = new Data(src.topicId, src.name, src.imageUrl);
			return context.serialize(data);
		}


		private static class Data {
			@Expose
			public String topicId;
			@Expose
			public String name;
			@Expose
			public String imageUrl;

			public Data(String topicId, String name, String imageUrl) {
				this.topicId = topicId;
				this.name = name;
				this.imageUrl = imageUrl;
			}
		}
	}
}
