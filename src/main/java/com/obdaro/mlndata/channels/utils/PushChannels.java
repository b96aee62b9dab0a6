/*
 * Shared identity and string helpers for push channels: equality compares id and type, hashing
 * uses the id alone, and toStringHelper adds fields for each channel subtype. The empty enum only
 * holds these static methods.
 */
package com.obdaro.mlndata.channels.utils;

import com.obdaro.mlndata.channels.PushChannel;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum PushChannels {
	;

	@NotNull
	public static MoreObjects.ToStringHelper toStringHelper(@NotNull PushChannel pushChannel) {
		final MoreObjects.ToStringHelper ret = MoreObjects.toStringHelper(pushChannel)
				.add("channelId", pushChannel.getId())
				.add("name", pushChannel.getName())
				.add("type", pushChannel.getType())
				.add("pushEnabled", pushChannel.isPushEnabled());

		// The instanceof checks are independent, so a channel that implements several subtypes
		// gets each set of extra fields.
		if (pushChannel instanceof PushChannel.Content)
			ret.add("feed", ((PushChannel.Content) pushChannel).getChannelFeed());

		if (pushChannel instanceof PushChannel.Topic) {
			final MlnUri contentUri = ((PushChannel.Topic) pushChannel).contentUri();
			// A null content URI is shown as the text null.
			ret.add("contentUri", contentUri != null ? contentUri.asStringUrl() : "null");
		}

		if (pushChannel instanceof PushChannel.Location) {
			final PushChannel.Location location = (PushChannel.Location) pushChannel;
			ret.add("lat", location.getLatitude()).add("long", location.getLongitude());
		}
		return ret;
	}

	public static int hashCode(@NotNull PushChannel pushChannel) {
		// Hashing only the id keeps this consistent with areEqual, since channels equal there
		// always share an id.
		return pushChannel.getId().hashCode();
	}

	public static boolean areEqual(@Nullable PushChannel a, @Nullable PushChannel b) {
		return a != null && b != null && Objects.equal(a.getId(), b.getId()) &&  Objects.equal(a.getType(), b.getType());
	}
}
