/*
 * Builds the startup step that downloads the hybrid and stream article templates as text. It
 * combines them, with their URLs, into an ArticleTemplate, and the applier primes the loading
 * activity with it. Observable.zip runs both downloads, so the step emits only when both succeed.
 * It fails if either download errors or returns a non-success status. The work is subscribed on
 * the io scheduler.
 */
package com.obdaro.android.mln.application.loading;

import com.obdaro.android.mln.articles.web.ArticleTemplate;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.util.AppSettings;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.common.base.Optional;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.Reader;

import okhttp3.Response;
import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * Startup loading step that downloads the article templates named by the settings
 * (ARTICLE_HYBRID_TEMPLATE_URL, and ARTICLE_STREAM_HTML_TEMPLATE_URL for article streams, which
 * falls back to the hybrid one) and primes the app with them.
 */
public class ArticleTemplateLoader {
    public static final String TAG = "ArticleTemplateLoader";

    private ArticleTemplateLoader() {
    }

    public static Observable<LoadingResult> loadArticle(final OkNetwork network,
                                                        SettingRetriever settings,
                                                        ContentRetriever content) {
        final long elapsedMs = AppLoadingActivity.getElapsedMs();
        final Optional<String> hybridUrl = settings.getSettingForKey(AppSettings.ARTICLE_HYBRID_TEMPLATE_URL);
        if (!hybridUrl.isPresent()) {
            // A missing hybrid URL fails the step at once, while the stream URL may be absent.
            return Observable.error(new IllegalStateException("No article template is set up for this app"));
        }
        // When the stream setting is absent, both fetch calls use the hybrid URL and
        // ArticleTemplate gets the same text in both slots.
        final String streamUrl = settings.getSettingForKey(AppSettings.ARTICLE_STREAM_HTML_TEMPLATE_URL)
                .or(hybridUrl.get());

        // zip pairs the first item of each fetch. The argument order must match call(hybrid,
        // stream), so the hybrid fetch comes first.
        return Observable.zip(fetch(network, hybridUrl.get()), fetch(network, streamUrl),
                new Func2<String, String, LoadingResult>() {
                    @Override
                    public LoadingResult call(String hybrid, String stream) {
                        // The template is built inside the zip callback; the applier only hands
                        // over the finished object.
                        final ArticleTemplate template = new ArticleTemplate(hybrid, hybridUrl.get(), stream, streamUrl);
                        return new LoadingResult(TAG, elapsedMs, new LoadingResult.Applier() {
                            @Override
                            public void applyLoadingResult(AppLoadingActivity context) {
                                context.primeArticleTemplate(template);
                            }
                        });
                    }
                }).subscribeOn(Schedulers.io());
    }

    private static Observable<String> fetch(OkNetwork network, final String url) {
        return network.getUrl(url).map(new Func1<Response, Response>() {
            @Override
            public Response call(Response response) {
                // The response is closed before throwing so its body is released. A status outside
                // 200 to 299, such as 404, fails with the URL and code in the message.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IllegalStateException("Failed to load article template " + url + ": " + response.code());
                }
                return response;
            }
        }).compose(OkNetwork.AS_READER).map(new Func1<Reader, String>() {
            @Override
            public String call(Reader reader) {
                try {
                    return CharStreams.toString(reader);
                } catch (IOException e) {
                    // The checked IOException is wrapped in an unchecked one because Func1.call
                    // cannot throw checked exceptions; RxJava delivers it as onError.
                    throw new IllegalStateException("Failed to read article template " + url, e);
                }
            }
        });
    }
}
