package com.obdaro.mlndata.network;

import com.google.common.base.Strings;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * The app's HTTP access: each call is an Observable that emits one successful response, or fails
 * with an OkNetworkException.
 *
 * When the system property {@link #BACKEND_PROPERTY} names a base url, every request is sent there
 * instead, with the original host as the first path segment
 * (https://host.example/a/b becomes BASE/host.example/a/b).
 */
public class OkNetwork {
	public static final String BACKEND_PROPERTY = "mln.backend.url";

	/**
	 * The body as a stream; a gzip body (a .gz file) is unpacked.
	 */
	public static final Observable.Transformer<Response, InputStream> AS_INPUT_STREAM = new Observable.Transformer<Response, InputStream>() {
		@Override
		public Observable<InputStream> call(Observable<Response> responses) {
			return responses.map(new Func1<Response, InputStream>() {
				@Override
				public InputStream call(Response response) {
					try {
						final InputStream in = new BufferedInputStream(response.body().byteStream());
						// Marking two bytes lets reset rewind after peeking at the gzip magic
						// number 1f 8b.
						in.mark(2);
						final boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
						in.reset();
						return gzip ? new GZIPInputStream(in) : in;
					} catch (IOException e) {
						// Wrapped because a map function cannot throw a checked exception; the
						// stream errors with it.
						throw new RuntimeException(new OkNetworkException(response.request(), e));
					}
				}
			});
		}
	};

	/**
	 * The body as UTF-8 text; a gzip body is unpacked.
	 */
	public static final Observable.Transformer<Response, Reader> AS_READER = new Observable.Transformer<Response, Reader>() {
		@Override
		public Observable<Reader> call(Observable<Response> responses) {
			return responses.compose(AS_INPUT_STREAM).map(new Func1<InputStream, Reader>() {
				@Override
				public Reader call(InputStream in) {
					return new InputStreamReader(in, Charset.forName("UTF-8"));
				}
			});
		}
	};

	private final OkHttpClient client;

	public OkNetwork(OkHttpClient client) {
		// The interceptor is added to a new client built from the given one; the caller's client
		// stays without it.
		this.client = client.newBuilder().addInterceptor(new BackendInterceptor()).build();
	}

	public OkHttpClient getClient() {
		return client;
	}

	public Observable<Response> getUrl(String url) {
		return execute(new Request.Builder().url(url).build());
	}

	/**
	 * Runs the request when subscribed; a response outside 2xx fails with an OkNetworkException
	 * that holds it.
	 */
	public Observable<Response> execute(final Request request) {
		return Observable.create(new Observable.OnSubscribe<Response>() {
			@Override
			public void call(final Subscriber<? super Response> subscriber) {
				// Enqueued per subscription, so each subscribe sends the request again. Callbacks
				// run on OkHttp's threads.
				client.newCall(request).enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						subscriber.onError(new OkNetworkException(request, e));
					}

					@Override
					public void onResponse(Call call, Response response) {
						if (!response.isSuccessful()) {
							// Closed so its connection is released; only 2xx responses reach the
							// subscriber.
							response.close();
							subscriber.onError(new OkNetworkException(response));
						} else if (subscriber.isUnsubscribed()) {
							// Nobody will read it after unsubscribing, so it is closed here to
							// free the connection.
							response.close();
						} else {
							subscriber.onNext(response);
							subscriber.onCompleted();
						}
					}
				});
			}
		});
	}

	/**
	 * Reads the setting at each request, so a backend chosen after the network was made is used.
	 */
	private static class BackendInterceptor implements Interceptor {
		@Override
		public Response intercept(Chain chain) throws IOException {
			final String setting = System.getProperty(BACKEND_PROPERTY);
			final HttpUrl url = chain.request().url();
			// A setting that is not an http or https url makes HttpUrl.get throw.
			final HttpUrl backend = Strings.isNullOrEmpty(setting) ? null : HttpUrl.get(setting);
			// Requests already aimed at the backend host and port pass unchanged, so they are not
			// prefixed twice.
			if (backend == null || (url.host().equals(backend.host()) && url.port() == backend.port())) {
				return chain.proceed(chain.request());
			}
			// Only the host, path and query are carried over; the original scheme and port are
			// dropped.
			final HttpUrl.Builder target = backend.newBuilder().addPathSegment(url.host());
			for (String segment : url.pathSegments()) {
				target.addPathSegment(segment);
			}
			// The query is copied still encoded, so it is not encoded a second time.
			target.encodedQuery(url.encodedQuery());
			return chain.proceed(chain.request().newBuilder().url(target.build()).build());
		}
	}
}
