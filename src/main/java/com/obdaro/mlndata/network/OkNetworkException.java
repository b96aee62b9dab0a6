/*
 * An IOException that holds either the request that failed to execute or the response treated as a
 * failure, never both.
 */
package com.obdaro.mlndata.network;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.Nullable;

public class OkNetworkException extends IOException{

    @Nullable private final Request request;
    @Nullable private final Response response;

    /**
     * Wraps the failure that occurred while executing the given request.
     */
    public OkNetworkException(Request request, Throwable e) {
        super("Failed network request " + request, e);
        this.request = request;
        this.response = null;
    }

    public OkNetworkException(Response r){
        super("Failed network response " + r);
        this.request = null;
        this.response = r;
    }

    @Nullable
    public Request getRequest() {
        // When a response is held, its own request is returned, so callers get a request from
        // either constructor.
        return response != null ? response.request() : request;
    }

    @Nullable public Response getResponse(){
        return response != null ? response : null;
    }
}
