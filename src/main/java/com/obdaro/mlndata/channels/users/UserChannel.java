/*
 * Immutable record of a user's subscription state for one push channel, identified by channel id
 * and type. Equality and hashing use only id and type, so a channel and its subscribe(...) copy
 * compare equal even when the flag differs. The Gson adapter reads the flag either directly or
 * from a nested config object, and always writes it directly.
 */
package com.obdaro.mlndata.channels.users;

import com.obdaro.mlndata.channels.PushChannel;
import com.obdaro.mlndata.content.ChannelType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.reflect.TypeToken;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Type;
import java.util.List;

public class UserChannel {
	public static final Type LIST_TYPE = new TypeToken<List<UserChannel>>() {
	}.getType();
	public final String channelId;
	public final ChannelType channelType;
	public final boolean isUserSubscribed;

	public static UserChannel from(PushChannel pushChannel, boolean isUserSubscribed) {
		return new UserChannel(pushChannel.getId(), pushChannel.getType(), isUserSubscribed);
	}

	public UserChannel(String channelId, ChannelType contentType, boolean isUserSubscribed) {
		this.channelId = channelId;
		this.channelType = contentType;
		this.isUserSubscribed = isUserSubscribed;
	}

	/**
	 * Returns a new instance, with the same id and type, instead of changing this one.
	 */
	public UserChannel subscribe(boolean newIsSubscribed) {
		return new UserChannel(channelId, channelType, newIsSubscribed);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("channelId", channelId)
				.add("type", channelType.name())
				.add("isUserSubscribed", isUserSubscribed)
				.toString();
	}

	@Override
	public int hashCode() {
		// isUserSubscribed is left out so that hashCode agrees with equals, which also ignores it.
		return Objects.hashCode(channelId, channelType);
	}

	@Override
	public boolean equals(Object other) {
		if (other != null && other instanceof UserChannel) {
			final UserChannel otherContentChannel = (UserChannel) other;
			return Objects.equal(channelId, otherContentChannel.channelId)
					&& Objects.equal(channelType, otherContentChannel.channelType);
		}
		return false;
	}

	private static class Data {
		@Expose public String channelId;
		@Expose public String channelType;
		@Expose public UserChannelConfig config;
		@Expose public Boolean isUserSubscribed;
	}

	public static class GsonAdapter implements JsonDeserializer<UserChannel>, JsonSerializer<UserChannel> {

		@Override
		public UserChannel deserialize(
				JsonElement json,
				Type typeOfT,
				JsonDeserializationContext context
		) throws JsonParseException {
			UserChannel.Data data = context.deserialize(json, Data.class);
			if (data.channelId == null) {
				throw new JsonParseException("UserChannel.Data channelId can not be null");
			}
			// The explicit flag wins; without it the nested config's isUserPush() decides, and
			// with neither the channel counts as unsubscribed.
			final boolean isSubscribed = data.isUserSubscribed != null ? data.isUserSubscribed : data.config != null && data.config.isUserPush();
			return new UserChannel(data.channelId, ChannelType.parse(data.channelType), isSubscribed);
		}

		@Override
		public JsonElement serialize(UserChannel src, Type typeOfSrc, JsonSerializationContext context) {
			final JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty("channelId", src.channelId);
			// Writes the type's contentType field, not the enum name that toString uses; config is
			// never written, so a re-read takes the flag from isUserSubscribed.
			jsonObject.addProperty("channelType", src.channelType.contentType);
			jsonObject.addProperty("isUserSubscribed", src.isUserSubscribed);
			return jsonObject;
		}
	}
}
