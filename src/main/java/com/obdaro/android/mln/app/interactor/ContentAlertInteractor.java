package com.obdaro.android.mln.app.interactor;

import android.content.SharedPreferences;

import com.obdaro.mlndata.alerts.ContentAlertService;
import com.obdaro.mlndata.content.Article;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import timber.log.Timber;

/**
 * The push alerts (the articles of the alerts subcategory) that the reader has not seen yet: those
 * published after the newest one seen when the alerts were last opened, kept in the preferences.
 */
public interface ContentAlertInteractor {
    interface Receiver {
        void onUnreadAlerts(List<Article> unread);
    }

    void getUnreadAlerts(Receiver receiver);

    void markAllRead();

    void cancel();

    class Impl implements ContentAlertInteractor {
        private static final String PREF_LAST_SEEN = "ContentAlertInteractor.LAST_SEEN";

        private final ContentAlertService service;
        private final SharedPreferences prefs;
        private Subscription subscription;
        private long newest;

        public Impl(ContentAlertService service, SharedPreferences prefs) {
            this.service = service;
            this.prefs = prefs;
        }

        @Override
        public void getUnreadAlerts(final Receiver receiver) {
            cancel();
            subscription = service.getAlerts()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<List<Article>>() {
                        @Override
                        public void call(List<Article> alerts) {
                            final long lastSeen = prefs.getLong(PREF_LAST_SEEN, 0);
                            final List<Article> unread = new ArrayList<>();
                            for (Article alert : alerts) {
                                final long published = alert.getPubEpoch() != null ? alert.getPubEpoch() : 0;
                                newest = Math.max(newest, published);
                                if (published > lastSeen) {
                                    unread.add(alert);
                                }
                            }
                            receiver.onUnreadAlerts(unread);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Timber.w(throwable, "Failed to load the alerts");
                        }
                    });
        }

        @Override
        public void markAllRead() {
            prefs.edit().putLong(PREF_LAST_SEEN, Math.max(newest, prefs.getLong(PREF_LAST_SEEN, 0))).apply();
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
