/*
 * Contract for registering and unregistering a push channel with an OAuth token, each returning an
 * Observable of the server's subscription response; ChannelSubscriptionException is the checked
 * error that implementations emit through onError.
 */
package com.obdaro.mlndata.push;

import com.obdaro.mlndata.push.data.v1.PushSubscriptionResponse;

import rx.Observable;

@Deprecated
public interface ChannelPushService {

    Observable<PushSubscriptionResponse> subscribeToChannel(String oauthToken, String url);

    Observable<PushSubscriptionResponse> unsubscribeToChannel(String oauthToken, String url);

    public static class ChannelSubscriptionException extends Exception{
        public ChannelSubscriptionException(String detailMessage) {
            super(detailMessage);
        }

        public ChannelSubscriptionException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }
}
