package com.obdaro.android.mln.app.interactor;

import com.obdaro.android.mln.content.data.PushMessage;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Tells a receiver, on the main thread, of each push alert that arrives while it is monitoring.
 */
public interface PushNotificationInteractor {
    interface Receiver {
        void onNewPush(PushMessage message);
    }

    void monitorAlerts(Receiver receiver);

    void endMonitoring();

    class Impl implements PushNotificationInteractor {
        private final Observable<PushMessage> notifications;
        private Subscription subscription;

        public Impl(Observable<PushMessage> notifications) {
            this.notifications = notifications;
        }

        @Override
        public void monitorAlerts(final Receiver receiver) {
            endMonitoring();
            subscription = notifications.observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<PushMessage>() {
                        @Override
                        public void call(PushMessage message) {
                            receiver.onNewPush(message);
                        }
                    });
        }

        @Override
        public void endMonitoring() {
            if (subscription != null) {
                subscription.unsubscribe();
                subscription = null;
            }
        }
    }
}
