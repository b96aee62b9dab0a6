/*
 * Sends push-channel subscribe and unsubscribe requests as JSON POSTs over HTTPS and parses each
 * reply into a PushSubscriptionResponse. The two endpoint URLs and the app key are built once in
 * the constructor from the host and partner id. Each call builds a PushSubscriptionData body,
 * serializes it with the shared Gson, executes it through OkNetwork and composes
 * OkUtil.responseAsType. Any error is rewrapped as a ChannelSubscriptionException, and a stream
 * that completes without a value is also turned into one.
 */
package com.obdaro.mlndata.push;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.mlndata.push.data.v1.PushSubscriptionData;
import com.obdaro.mlndata.push.data.v1.PushSubscriptionResponse;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import rx.Observable;
import rx.functions.Func1;

@Deprecated
public class ChannelPushServiceImpl implements ChannelPushService {

    public static final String TAG = "ChannelPushServiceImpl";
    private static final String PLATFORM = "GCM";
    private static final String VERSION = "v1";
    private static final String APP_KEY_FMT = "MLN-%s";

    private final OkNetwork network;
    private final String appKey;
    private final HttpUrl subscribeUrl;
    private final HttpUrl unsubscribeUrl;

    public ChannelPushServiceImpl(OkNetwork network, String baseUrl, String partnerId){
        this.network = network;
        // For example, partner id 42 yields the app key MLN-42.
        this.appKey = String.format(APP_KEY_FMT, partnerId);
        // baseUrl is passed to host(), so it must be a bare host name with no scheme or path; the
        // result is the path /tokens/v1/subscribe under that host.
        this.subscribeUrl = new HttpUrl.Builder()
                .scheme("https").host(baseUrl)
                .addPathSegment("tokens").addPathSegment(VERSION).addPathSegment("subscribe")
                .build();
        this.unsubscribeUrl = new HttpUrl.Builder()
                .scheme("https").host(baseUrl)
                .addPathSegment("tokens").addPathSegment(VERSION).addPathSegment("unsubscribe")
                .build();
    }

    @Override
    public Observable<PushSubscriptionResponse> subscribeToChannel(String oauthToken, String url) {
        PushSubscriptionData data = PushSubscriptionData.builder()
                .appKey(appKey)
                .platform(PLATFORM)
                .token(oauthToken)
                .channelId(url)
                .build();

        // The shared Gson writes only @Expose fields, so any PushSubscriptionData field without
        // that annotation is left out of the body.
        String json = OkUtil.gson().toJson(data);

        Request r = new Request.Builder()
                .url(subscribeUrl)
                .post(RequestBody.create(MediaType.parse("application/json"), json))
                .build();

        // onErrorResumeNext sits after the parse step, so both network failures and JSON parse
        // failures are wrapped; switchIfEmpty then covers completion with no item.
        return network.execute(r)
                .compose(OkUtil.<PushSubscriptionResponse>responseAsType(PushSubscriptionResponse.class))
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends PushSubscriptionResponse>>() {
                    @Override
                    public Observable<? extends PushSubscriptionResponse> call(Throwable throwable) {
                        // The original throwable is kept as the cause, so callers can still reach
                        // an OkNetworkException and its response.
                        return Observable.error(
                                new ChannelSubscriptionException("Error subscribing to push", throwable) );
                    }
                })
                .switchIfEmpty(Observable.<PushSubscriptionResponse>error(
                        new ChannelSubscriptionException("No response from server when subscribing to push")
                ));
    }

    @Override
    public Observable<PushSubscriptionResponse> unsubscribeToChannel(String oauthToken, String url) {
        // The body is the same as in a subscribe call; only the target URL and the error messages
        // differ.
        PushSubscriptionData data = PushSubscriptionData.builder()
                .appKey(appKey)
                .platform(PLATFORM)
                .token(oauthToken)
                .channelId(url)
                .build();

        String json = OkUtil.gson().toJson(data);

        Request r = new Request.Builder()
                .url(unsubscribeUrl)
                .post(RequestBody.create(MediaType.parse("application/json"), json))
                .build();

        return network.execute(r)
                .compose(OkUtil.<PushSubscriptionResponse>responseAsType(PushSubscriptionResponse.class))
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends PushSubscriptionResponse>>() {
                    @Override
                    public Observable<? extends PushSubscriptionResponse> call(Throwable throwable) {
                        return Observable.error(
                                new ChannelSubscriptionException("Error unsubscribing from push", throwable));
                    }
                })
                .switchIfEmpty(Observable.<PushSubscriptionResponse>error(
                                new ChannelSubscriptionException("No response from server when unsubscribing")
                ));
    }
}
