package com.obdaro.android.mln.content.data;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.obdaro.mlndata.content.data.ClickActionData;
import com.obdaro.mlndata.content.impl.ClickAction;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * A push alert as the push host hands it over: a message JSON {uuid, content: {title, imageUrl}}
 * and an attributes JSON {appId, type, channelId, url, clickAction, sound, minVersion,
 * maxVersion, audienceInfo, crossSubscription}.
 */
public class PushMessage {
    private static final Gson GSON = new Gson();

    public final String uuid;
    public final Content content;
    public final Attributes attributes;

    /**
     * @throws JsonParseException when either JSON is malformed or has no content
     */
    public PushMessage(String message, String attributes) {
        // Gson returns null for empty input and throws JsonParseException for malformed JSON, so
        // both failures surface as that exception.
        final MessageData data = GSON.fromJson(message, MessageData.class);
        if (data == null || data.content == null) {
            throw new JsonParseException("Push message without content: " + message);
        }
        final Attributes parsed = GSON.fromJson(attributes, Attributes.class);
        if (parsed == null) {
            throw new JsonParseException("Push message without attributes: " + attributes);
        }
        // Without a uuid the id is derived from the message text. The same message always gives
        // the same name-based UUID, so repeats share one id.
        this.uuid = data.uuid != null ? data.uuid : UUID.nameUUIDFromBytes(message.getBytes()).toString();
        this.content = data.content;
        this.attributes = parsed;
    }

    private static class MessageData {
        String uuid;
        Content content;
    }

    public static class Content {
        public String title;
        @Nullable public String imageUrl;
    }

    public static class AudienceInfo {
        @Nullable public String audienceId;
        @Nullable public String audienceName;
    }

    public static class CrossSubscription {
        @Nullable public String crossSubscribeId;
        @Nullable public String crossSubscribeName;
    }

    public static class Attributes {
        @Nullable public String appId;
        /**
         * Gson leaves this null for a value that matches no SerializedName of PushType; getType
         * maps that to OTHER.
         */
        @Nullable private PushType type;
        @Nullable public String channelId;
        @Nullable public String url;
        @Nullable public String sound;
        @Nullable public String minVersion;
        @Nullable public String maxVersion;
        @Nullable public AudienceInfo audienceInfo;
        @Nullable public CrossSubscription crossSubscription;
        /**
         * The JSON key "clickAction" holds a list; it is kept raw and turned into a ClickAction on
         * each call.
         */
        @SerializedName("clickAction")
        @Nullable private List<ClickActionData> clickActionData;

        /** OTHER when the push names no type this app knows */
        public PushType getType() {
            return type != null ? type : PushType.OTHER;
        }

        /** where the alert leads, null when it names no valid screen */
        @Nullable
        public ClickAction getClickAction() {
            return ClickAction.fromData(clickActionData != null ? clickActionData : Collections.<ClickActionData>emptyList());
        }
    }
}
