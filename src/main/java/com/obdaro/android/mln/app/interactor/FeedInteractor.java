package com.obdaro.android.mln.app.interactor;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.FeedPathProvider;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import timber.log.Timber;

/**
 * Loads the articles of one feed for a presenter, telling it on the main thread.
 */
public interface FeedInteractor {
    interface Receiver {
        void onContentRetrieved(List<Article> articleList);

        void onNoContent();
    }

    void getContent(FeedPathProvider provider, Receiver receiver);

    void cancel();

    class Impl implements FeedInteractor {
        private final ContentRetriever contentRetriever;
        private Subscription subscription;

        public Impl(ContentRetriever contentRetriever) {
            this.contentRetriever = contentRetriever;
        }

        @Override
        public void getContent(FeedPathProvider provider, final Receiver receiver) {
            cancel();
            subscription = contentRetriever.getContent(provider)
                    .toList()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<List<Article>>() {
                        @Override
                        public void call(List<Article> articles) {
                            if (articles.isEmpty()) {
                                receiver.onNoContent();
                            } else {
                                receiver.onContentRetrieved(articles);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Timber.w(throwable, "Failed to load a feed");
                            receiver.onNoContent();
                        }
                    });
        }

        @Override
        public void cancel() {
            if (subscription != null) {
                subscription.unsubscribe();
                subscription = null;
            }
        }
    }
}
