package com.obdaro.mlndata.push.data.v1;

import com.google.gson.annotations.Expose;

/**
 * The push channel service's reply to a subscribe or unsubscribe: the channel and its status.
 */
public class PushSubscriptionResponse {
    /**
     * Both fields are filled by Gson and stay null when missing from the reply.
     */
    @Expose
    private String channelId;
    @Expose
    private String status;

    public String getChannelId() {
        return channelId;
    }

    public String getStatus() {
        return status;
    }
}
