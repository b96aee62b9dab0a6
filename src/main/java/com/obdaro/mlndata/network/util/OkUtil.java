/*
 * Helpers that turn OkHttp responses into Gson-parsed objects inside RxJava pipelines, plus UTF-8
 * file reading and writing via Okio. A response passes through OkNetwork.AS_READER to become a
 * Reader, and mapJsonFromReader then parses it and closes it. The overloads that take no Gson
 * argument share one Gson, built on first use, that reads and writes only fields marked @Expose.
 */
package com.obdaro.mlndata.network.util;

import com.obdaro.mlndata.network.OkNetwork;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import okhttp3.Response;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import rx.Observable;
import rx.functions.Func1;

public enum OkUtil{
    /**
     * An enum with no constants cannot be instantiated, so it serves only as a holder for static
     * helpers.
     */
    ;

    public static Gson gson(){
        return INSTANCE.GSON;
    }

    public static <R> Observable.Transformer<Response, R> responseAsType(Class<R> type){
        return responseAsType(INSTANCE.GSON, type);
    }
    public static <R> Observable.Transformer<Response, R> responseAsType(final Gson gson, final Class<R> type){
        return new Observable.Transformer<Response, R>() {
            @Override
            public Observable<R> call(Observable<Response> observable) {
                return observable.compose(OkNetwork.AS_READER).map(mapJsonFromReader(gson, type));
            }
        };
    }

    public static <R>Func1<Reader, R> mapJsonFromReader(Class<R> type) {
        return mapJsonFromReader(INSTANCE.GSON, type);
    }

    public static <R> Func1<Reader, R> mapJsonFromReader(final Gson gson, final Class<R> type) {
        return new Func1<Reader, R>() {
            @Override
            public R call(Reader reader) {
                try {
                    return gson.fromJson(reader, type);
                } catch (RuntimeException e) {
                    // Gson parse failures are rethrown wrapped, which Rx delivers as onError; the
                    // finally block still closes the reader on success and failure.
                    throw new RuntimeException("Failed to parse Json", e);
                } finally {
                    Util.closeQuietly(reader);
                }
            }
        };
    }

    public static <R> Func1<String, R> mapJsonFromString(Class<R> type) {
        return mapJsonFromString(INSTANCE.GSON, type);
    }

    public static <R> Func1<String, R> mapJsonFromString(final Gson gson, final Class<R> type) {
        return new Func1<String, R>() {
            @Override
            public R call(String str) {
                // Unlike the Reader variant, parse exceptions here propagate unwrapped and there
                // is nothing to close.
                return gson.fromJson(str, type);
            }
        };
    }

    /**
     * Holder class: GSON is built only when this nested class is first accessed, by on-demand
     * class initialization.
     */
    private static final class INSTANCE{
        private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    public static String readFile(File file) throws IOException {
        try(BufferedSource source = Okio.buffer(Okio.source(file))){
            return source.readString(StandardCharsets.UTF_8);
        }
    }

    public static void writeToFile(File file, String contents) throws IOException {
        // Okio.sink truncates an existing file, and closing the buffered sink in
        // try-with-resources flushes it.
        try(BufferedSink sink = Okio.buffer(Okio.sink(file))){
            sink.writeString(contents, StandardCharsets.UTF_8);
        }
    }
}
