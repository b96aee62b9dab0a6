/*
 * Adds a notifications item to the options menu whose icon is a badge showing the alert count for
 * one content URI. The fragment has no view of its own. The URI comes in through the arguments set
 * by newInstance and is read in onCreate. onCreateView builds the badge drawable, and
 * onActivityCreated wires the alert and push interactors into a presenter and turns on the menu.
 * Between onStart and onStop the presenter is attached and calls back setAlertCount and
 * openCategory. Tapping the item goes to presenter.launchAlert.
 */
package com.obdaro.android.mln.app.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.interactor.ContentAlertInteractor;
import com.obdaro.android.mln.app.interactor.PushNotificationInteractor;
import com.obdaro.android.mln.app.presenter.AlertIconPresenter;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.push.NotificationCountDrawable;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class AlertIconOptionsFragment extends Fragment implements AlertIconPresenter.View {
    public static final String TAG = AlertIconOptionsFragment.class.getSimpleName();
    private static final String ARG_NOTIFICATION_URI = TAG + ".ARG_NOTIFICATION_URI";
    @DrawableRes
    private final int EMPTY_ICON = R.drawable.ic_notifications_none;
    @DrawableRes
    private final int NOTIFICATION_ICON = R.drawable.ic_notifications;
    private MlnUri contentUri;
    private AlertIconPresenter presenter;
    private NotificationCountDrawable badgeDrawable;

    public static AlertIconOptionsFragment newInstance(MlnUri contentUri) {
        Bundle args = new Bundle();
        // The URI is kept in the arguments bundle, so it is restored when the system recreates the
        // fragment.
        args.putSerializable(ARG_NOTIFICATION_URI, contentUri);
        AlertIconOptionsFragment fragment = new AlertIconOptionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        contentUri = (MlnUri) args.getSerializable(ARG_NOTIFICATION_URI);
        // Fails fast if the fragment was built without newInstance, because the presenter needs
        // this URI.
        Preconditions.checkNotNull(contentUri, "Unable to create fragment without specifying notification uri");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();

        // The badge is created once per fragment instance, with no text and the empty icon, and is
        // kept when the view is recreated. onCreateOptionsMenu and setAlertCount rely on it
        // existing.
        if (badgeDrawable == null) {
            badgeDrawable = new NotificationCountDrawable(
                    context,
                    Optional.<String>absent(),
                    EMPTY_ICON,
                    MobileLocalNews.getAppThemeTinter()
            );
        }

        // Returning null means no view: the fragment only adds a menu item.
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(getActivity());
        ContentAlertService contentAlertService = new ContentAlertService(MobileLocalNews.getContentRetriever(),
                MobileLocalNews.getPushModule().getPushManager(), false);
        ContentAlertInteractor.Impl contentAlertInteractor =
                new ContentAlertInteractor.Impl(contentAlertService, prefs);

        PushNotificationInteractor.Impl notificationInteractor =
                new PushNotificationInteractor.Impl(MobileLocalNews.getPushModule().getNotificationObservable());
        presenter = new AlertIconPresenter(
                contentUri,
                contentAlertInteractor,
                notificationInteractor
        );
        // Without this call, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Alerts are refreshed before attach. Each attach here is paired with the detach in
        // onStop.
        presenter.refreshAlerts();
        presenter.attach(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.detach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The check skips adding the item when the fragment is not attached, because getString
        // needs its resources.
        if (getActivity() != null) {
            menu.add(0, R.id.menu_notification_id, 0,
                        getString(R.string.notifications))
                    .setTitle(getString(R.string.notifications)).setIcon(badgeDrawable)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_notification_id:
                presenter.launchAlert();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Rebuilds the options menu so the updated badge is drawn. If no fragment manager is present,
     * nothing happens.
     */
    private void invalidateOptionsMenu() {
        FragmentManager fragmentManager = getFragmentManager();
        if (null != fragmentManager) {
            fragmentManager.invalidateOptionsMenu();
        }
    }

    @Override
    public void setAlertCount(int count) {
        final String countStr;
        // Example: a count of 0 gives no text and the empty icon, 5 shows "5" with the
        // notification icon, and 12 shows "9+".
        if (count == 0) {
            countStr = null;
        } else if (count <= 9) {
            countStr = Integer.toString(count);
        } else {
            countStr = "9+";
        }

        final int iconResource;
        if (null != countStr) {
            iconResource = NOTIFICATION_ICON;
        } else {
            iconResource = EMPTY_ICON;
        }
        // Throws NullPointerException with this message when the fragment is detached, because
        // setIcon needs a Context.
        Context c = Preconditions.checkNotNull(getActivity(),
                "setAlertCount shouldn't be called if we are detached from the activity");

        badgeDrawable.setText(Optional.fromNullable(countStr));
        badgeDrawable.setIcon(c, iconResource);

        invalidateOptionsMenu();
    }

    @Override
    public void openCategory(MlnUri categoryUri) {
        // When the fragment is detached, the request is dropped silently.
        Context c = getActivity();
        if (null != c) {
            c.startActivity(MlnUriIntents.forCategory(c, categoryUri));
        }
    }
}
