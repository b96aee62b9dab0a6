/*
 * Builds one KibanaApiService through Retrofit on the first call, then caches it in a static field
 * so that later calls return the same instance. The service runs on an OkHttp client with
 * 60-second read and connect timeouts. That client has a network interceptor that rebuilds each
 * request from the original unchanged and passes it on. Responses are converted with a lenient
 * Gson.
 */
package com.cyratra.android.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class KibanaApiClient {
    private static final String BASE_URL = "https://vidanalytics.cyratra.com";
    private static KibanaApiService kibanaApiService;

    public static KibanaApiService getKibanaApiService() {
        // The field is null until the first call and is never cleared afterwards, so later calls
        // skip the client and Retrofit setup entirely.
        if (kibanaApiService == null) {
            OkHttpClient okClient = new OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .addNetworkInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            Request originalRequest = chain.request();
                            Request request = originalRequest.newBuilder().build();
                            return chain.proceed(request);
                        }
                    }).build();
            // Lenient mode lets Gson accept JSON that strict parsing rejects, such as unquoted
            // names or single-quoted strings.
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(okClient)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();

            kibanaApiService = retrofit.create(KibanaApiService.class);
        }
        return kibanaApiService;
    }
}
