/*
 * Posts one text file as a public gist to the GitHub gists API and yields the web address of the
 * new gist. postGist builds the gist body, serializes it with Gson and sends it as a JSON POST
 * through the app's network service. The reply is read into GistResponse and mapped to its
 * html_url.
 */
package com.obdaro.android.mln.debug;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import rx.Single;
import rx.functions.Func1;

public class GistUtils {

  /**
   * Holds only html_url, the single field read from the API reply.
   */
  private static class GistResponse {

    public String html_url;

  }

  private static final String GIST_POST_URL = "https://api.github.com/gists";

  public static Single<String> postGist(String description, String fileName, String content) {
    GistFile gistFile = new GistFile();
    gistFile.setFilename(fileName);
    gistFile.setContent(content);

    AnonymousGist gistToPost = new AnonymousGist();
    gistToPost
        .setDescription(description)
        .setFiles(ImmutableMap.of(fileName, gistFile))
        .setPublic(true);

    final Gson gson = new GsonBuilder()
        .setPrettyPrinting()
        .create();

    final HttpUrl httpUrl = HttpUrl.parse(GIST_POST_URL);
    final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), gson.toJson(gistToPost));
    final Request request = new Request.Builder()
        .url(httpUrl)
        .post(requestBody)
        .build();
    // toSingle emits the mapped URL when exactly one reply arrives and signals an error otherwise,
    // so callers see failures through the Single.
    return MobileLocalNews.getNetworkService()
        .execute(request)
        .compose(OkUtil.responseAsType(GistResponse.class))
        .map(new Func1<GistResponse, String>() {
          @Override
          public String call(final GistResponse gistResponse) {
            return gistResponse.html_url;
          }
        })
        .toSingle();
  }
}
