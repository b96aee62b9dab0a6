/*
 * Holds a push subscription as four strings that Gson turns into JSON under fixed keys. Instances
 * come from the builder, which copies its values in through the public setters, so an object stays
 * changeable after build.
 */
package com.obdaro.mlndata.push.data.v1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Deprecated
public class PushSubscriptionData {
    @Expose
    @SerializedName("appKey")
    private String appKey;
    @Expose
    @SerializedName("platform")
    private String platform;
    @Expose
    @SerializedName("token")
    private String token;
    @Expose
    @SerializedName("channelId")
    private String channelId;

    /**
     * Reads each builder field once. Later calls on the same builder do not change an instance
     * that was already built.
     */
    private PushSubscriptionData(Builder builder) {
        setAppKey(builder.appKey);
        setPlatform(builder.platform);
        setToken(builder.token);
        setChannelId(builder.channelId);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }


    /**
     * Each method stores its value and returns the same builder so calls chain. Fields never set
     * stay null, build() accepts that, and each build() call makes a new instance.
     */
    public static final class Builder {
        private String appKey;
        private String platform;
        private String token;
        private String channelId;

        private Builder() {
        }

        public Builder appKey(String val) {
            appKey = val;
            return this;
        }

        public Builder platform(String val) {
            platform = val;
            return this;
        }

        public Builder token(String val) {
            token = val;
            return this;
        }

        public Builder channelId(String val) {
            channelId = val;
            return this;
        }

        public PushSubscriptionData build() {
            return new PushSubscriptionData(this);
        }
    }
}
