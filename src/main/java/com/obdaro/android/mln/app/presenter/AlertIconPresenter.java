package com.obdaro.android.mln.app.presenter;

import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.interactor.ContentAlertInteractor;
import com.obdaro.android.mln.app.interactor.PushNotificationInteractor;
import com.obdaro.android.mln.content.data.PushMessage;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.uri.MlnUri;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Counts the unread push alerts for the notifications icon, recounts when a push arrives, and
 * opens the alerts (marking them read).
 */
public class AlertIconPresenter implements ContentAlertInteractor.Receiver, PushNotificationInteractor.Receiver {
    public interface View {
        void setAlertCount(int count);

        void openCategory(MlnUri categoryUri);
    }

    private final MlnUri alertsUri;
    private final ContentAlertInteractor contentAlertInteractor;
    private final PushNotificationInteractor notificationInteractor;
    private WeakReference<View> viewRef = new WeakReference<>(null);
    @Nullable private Integer alertCount;

    public AlertIconPresenter(MlnUri alertsUri, ContentAlertInteractor contentAlertInteractor,
                              PushNotificationInteractor notificationInteractor) {
        this.alertsUri = alertsUri;
        this.contentAlertInteractor = contentAlertInteractor;
        this.notificationInteractor = notificationInteractor;
    }

    public void attach(View view) {
        viewRef = new WeakReference<>(view);
        if (alertCount != null) {
            view.setAlertCount(alertCount);
        }
        notificationInteractor.monitorAlerts(this);
    }

    public void detach() {
        viewRef = new WeakReference<>(null);
        notificationInteractor.endMonitoring();
        contentAlertInteractor.cancel();
    }

    public void refreshAlerts() {
        contentAlertInteractor.getUnreadAlerts(this);
    }

    public void launchAlert() {
        contentAlertInteractor.markAllRead();
        onUnreadAlerts(java.util.Collections.<Article>emptyList());
        View view = viewRef.get();
        if (view != null) {
            view.openCategory(alertsUri);
        }
    }

    @Override
    public void onUnreadAlerts(List<Article> unread) {
        alertCount = unread.size();
        View view = viewRef.get();
        if (view != null) {
            view.setAlertCount(alertCount);
        }
    }

    @Override
    public void onNewPush(PushMessage message) {
        refreshAlerts();
    }
}
