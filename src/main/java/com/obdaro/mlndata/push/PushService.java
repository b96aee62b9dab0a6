/*
 * Sends the device's whole push state to a registration endpoint. setSubscriptions wraps the app
 * id, token, enabled flag and the topic and channel maps in a Registration, serializes it with the
 * shared Gson and POSTs it as JSON through OkNetwork. The url, app id and token are fixed per
 * instance, so only the subscription state changes between calls. The result is a Completable: the
 * response is closed as it arrives and then dropped, so callers learn only of success or the
 * network's error.
 */
package com.obdaro.mlndata.push;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.gson.annotations.Expose;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import rx.Completable;
import rx.functions.Action1;

/**
 * Registers the device's push subscriptions: POST of
 * {"appId", "platform": "GCM", "token", "enabled", "topics": {id: subscribed}, "channels": {id: subscribed}}
 * to the app's push registration url.
 */
public class PushService {
    private static final String PLATFORM = "GCM";
    private static final MediaType JSON = MediaType.parse("application/json");

    private final OkNetwork network;
    private final String registrationUrl;
    private final String appId;
    private final String token;

    public PushService(OkNetwork network, String registrationUrl, String appId, String token) {
        this.network = network;
        this.registrationUrl = registrationUrl;
        this.appId = appId;
        this.token = token;
    }

    /**
     * Completes when the service took the whole state, closing its response; fails with the
     * network's error otherwise.
     */
    public Completable setSubscriptions(boolean enabled, Map<String, Boolean> topics, Map<String, Boolean> channels) {
        final String body = OkUtil.gson().toJson(new Registration(appId, token, enabled, topics, channels));
        final Request request = new Request.Builder()
                .url(registrationUrl)
                .post(RequestBody.create(JSON, body))
                .build();
        // Closing here returns the connection to OkHttp's pool. PushManagerTest counts one idle
        // connection after a completed update, and that count depends on this close.
        return network.execute(request).doOnNext(new Action1<Response>() {
            @Override
            public void call(Response response) {
                response.close();
            }
        }).toCompletable();
    }

    private static class Registration {
        @Expose final String appId;
        /**
         * This is not a constructor argument, so every registration reports the same platform
         * string.
         */
        @Expose final String platform = PLATFORM;
        @Expose final String token;
        @Expose final boolean enabled;
        @Expose final Map<String, Boolean> topics;
        @Expose final Map<String, Boolean> channels;

        Registration(String appId, String token, boolean enabled, Map<String, Boolean> topics, Map<String, Boolean> channels) {
            this.appId = appId;
            this.token = token;
            this.enabled = enabled;
            this.topics = topics;
            this.channels = channels;
        }
    }
}
