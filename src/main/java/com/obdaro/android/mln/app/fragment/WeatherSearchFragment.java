/*
 * Adds a search action to the options menu for picking a weather channel. An autocomplete view,
 * backed by an adapter over the app's channel discovery, becomes the menu item's action view. A
 * full-screen click-out layer is the fragment's own root view. Default suggestions come from a geo
 * lookup of the detected location, and that lookup is re-run only when the coordinates change.
 * Results go to the hosting activity through a weak reference, which must implement
 * OnChannelFoundListener: onChannelFound for a chosen channel and onChannelSearchComplete whenever
 * the search closes. menuItem exists only after onCreateOptionsMenu, and expandSearch,
 * onBackPressed and the click-out handler all depend on it.
 */
package com.obdaro.android.mln.app.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.ui.weather.search.WeatherSearchAdapter;
import com.obdaro.android.mln.app.ui.weather.search.WeatherSearchCompleteView;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.google.common.base.Preconditions;
import com.ixrotor.android.mln.views.utils.AppThemeTinter;

import java.lang.ref.WeakReference;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class WeatherSearchFragment extends Fragment implements WeatherSearchCompleteView.OnBackListener {
    public static final String TAG = "WeatherSearchFragment";
    public static final String ARG_EXPAND_ON_START = TAG + ".ARG_EXPAND_ON_START";
    /**
     * This starts empty, so get() returns null and callbacks are skipped until onActivityCreated.
     * It holds no strong reference to the activity.
     */
    private WeakReference<OnChannelFoundListener> listener = new WeakReference<>(null);

    public static WeatherSearchFragment newInstance(boolean expandOnStart) {
        WeatherSearchFragment instance = new WeatherSearchFragment();
        Bundle args = new Bundle(1);
        args.putBoolean(ARG_EXPAND_ON_START, expandOnStart);
        instance.setArguments(args);
        return instance;
    }

    private WeatherChannelDiscovery discovery;
    private WeatherSearchAdapter adapter;
    /**
     * This is the location used for the last geo lookup, and it stays null until the first
     * refresh.
     */
    private @Nullable
    Location detectedLocation = null;
    private boolean expandOnStart;
    /**
     * Each refresh replaces this subscription, and it is cancelled in onDestroy.
     */
    private @Nullable
    Subscription defaultChannelSubscription = null;
    private MenuItem menuItem;
    private WeatherSearchCompleteView searchView;
    private Drawable iconDrawable = null;
    private View clickout;

    public interface OnChannelFoundListener {
        void onChannelFound(WeatherContentChannel channel);

        void onChannelSearchComplete();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        // A host activity without the listener interface fails here with IllegalStateException.
        Preconditions.checkState(activity instanceof OnChannelFoundListener, "Activities that use "+TAG+" must implement OnChannelFoundListener");
        listener = new WeakReference<>((OnChannelFoundListener) activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // discovery and adapter must exist before refreshLocationSuggestions, which uses both.
        discovery = MobileLocalNews.getWeatherModule().getDiscovery();
        adapter = new WeatherSearchAdapter(discovery);
        refreshLocationSuggestions(MobileLocalNews.getDetectedLocation());

        Bundle args = getArguments();
        // A missing arguments bundle means the search does not expand on start.
        expandOnStart = args != null && args.getBoolean(ARG_EXPAND_ON_START, false);

        // Without this call the framework never invokes onCreateOptionsMenu, and the search item
        // is never added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (defaultChannelSubscription != null) {
            defaultChannelSubscription.unsubscribe();
        }
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppThemeTinter appThemeTinter = MobileLocalNews.getAppThemeTinter();
        // Views inflated below go through the inflater the theme tinter returns for this context.
        inflater = appThemeTinter.inflater(inflater.getContext());

        // searchView is not returned as the fragment's view; onCreateOptionsMenu installs it as
        // the menu item's action view.
        searchView = (WeatherSearchCompleteView) inflater.inflate(R.layout.weather_channel_search_layout, container, false);
        searchView.setAdapter(adapter);
        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WeatherContentChannel selectedChannel = (WeatherContentChannel) parent.getAdapter().getItem(position);
                setChannelFound(selectedChannel);
            }
        });
        searchView.setOnBackListener(this);
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // This accepts the Done action or an Enter key-down reported as IME_NULL, and it
                // returns true to consume either one.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && actionId == EditorInfo.IME_NULL)) {
                    CharSequence currentText = v.getText();
                    if (currentText != null && currentText.length() != 0) {
                        if (searchView.getAdapter().getCount() > 0) {
                            // Autocomplete Results are visible, so use the 0th result
                            WeatherContentChannel selectedChannel = (WeatherContentChannel) searchView.getAdapter().getItem(0);
                            setChannelFound(selectedChannel);
                        } else {
                            // Autocomplete Results are not visible, so user wants to close the search view completely
                            setSearchClosed();
                        }
                    } else {
                        // No Search Text, so close the search view completely
                        setSearchClosed();
                    }
                    return true;
                }
                return false;
            }
        });

        // The returned root is the click-out layer, shown while the search is expanded and hidden
        // again on collapse.
        clickout = inflater.inflate(R.layout.fragment_channel_search, container, false);
        clickout.setOnClickListener(new View.OnClickListener() {
            // Clicking outside the search bar closes it
            @Override
            public void onClick(View v) {
                // Collapsing runs onMenuItemActionCollapse, which hides the keyboard and reports
                // that the search is complete.
                menuItem.collapseActionView();
            }
        });

        // The menu item uses iconDrawable and searchView, and both are set only in this method.
        iconDrawable = ContextCompat.getDrawable(inflater.getContext(), R.drawable.ic_add_white_24dp);
        iconDrawable.setColorFilter(appThemeTinter.invertibleColorFilter());

        return clickout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // This queries again only if the detected coordinates have moved since the last lookup.
        refreshLocationSuggestions(MobileLocalNews.getDetectedLocation());

        menuItem = menu.add("Search")
                .setIcon(iconDrawable)
                .setActionView(searchView)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
                .setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Any previous query is cleared and the suggestion list opened, so the
                        // default channels show first.
                        searchView.setText("");
                        searchView.invalidate();
                        searchView.showDropDown();
                        searchView.requestFocus();

                        InputMethodManager imm = getInputManager();
                        if (null != imm) {
                            // toggleSoftInput brings up the keyboard for the newly focused search
                            // field.
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        }

                        clickout.setVisibility(View.VISIBLE);

                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        searchView.dismissDropDown();
                        InputMethodManager imm = getInputManager();
                        if (null != imm) {
                            imm.hideSoftInputFromWindow(item.getActionView().getWindowToken(), 0);
                        }

                        clickout.setVisibility(View.GONE);

                        // Every collapse reports completion. In the selection path,
                        // setChannelFound collapses first, so the listener gets
                        // onChannelSearchComplete before onChannelFound.
                        setSearchClosed();
                        return true;
                    }

                    private @Nullable
                    InputMethodManager getInputManager() {
                        Context ctx = WeatherSearchFragment.this.getActivity();
                        // This returns null once the fragment is detached, and the callers then
                        // skip the keyboard call.
                        return ctx != null ? (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE) : null;
                    }
                });
        // The search opens at once when the fragment was created with ARG_EXPAND_ON_START set to
        // true.
        if (expandOnStart) {
            menuItem.expandActionView();
        }
    }

    /**
     * This must not be called before onCreateOptionsMenu has set menuItem.
     */
    public void expandSearch() {
        menuItem.expandActionView();
    }

    private void refreshLocationSuggestions(Location detectedLocation) {
        boolean shouldRefresh;
        // The coordinates are compared exactly. A location at the same latitude and longitude
        // triggers no new lookup, while any change in either re-runs it.
        if (this.detectedLocation == null) {
            shouldRefresh = true;
        } else if (this.detectedLocation.getLatitude() != detectedLocation.getLatitude()
                || this.detectedLocation.getLongitude() != detectedLocation.getLongitude()) {
            shouldRefresh = true;
        } else {
            shouldRefresh = false;
        }
        if (shouldRefresh) {
            this.detectedLocation = detectedLocation;
            // The older lookup is cancelled so that its late result cannot overwrite defaults from
            // a newer location.
            if (defaultChannelSubscription != null) defaultChannelSubscription.unsubscribe();
            // toList gathers every channel the lookup emits into one list, which is delivered on
            // the main thread before it reaches the adapter.
            defaultChannelSubscription = discovery.lookupChannelByGeo(detectedLocation.getLatitude(), detectedLocation.getLongitude()).toList()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<List<WeatherContentChannel>>() {
                        @Override
                        public void call(List<WeatherContentChannel> weatherContentChannels) {
                            adapter.setDefaultChannels(weatherContentChannels);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // A failed lookup leaves the current default channels as they are.
                        }
                    });
        }
    }

    private void setChannelFound(WeatherContentChannel selectedChannel) {
        // The search view collapses before the listener is told which channel was chosen.
        menuItem.collapseActionView();

        OnChannelFoundListener onChannelFoundListener = this.listener.get();
        if (onChannelFoundListener != null) {
            onChannelFoundListener.onChannelFound(selectedChannel);
        }
    }

    private void setSearchClosed() {
        OnChannelFoundListener onChannelFoundListener = this.listener.get();
        if (onChannelFoundListener != null) {
            onChannelFoundListener.onChannelSearchComplete();
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        // Back is consumed only to close an open search; otherwise false lets the caller handle
        // it.
        if (menuItem.isActionViewExpanded()) {
            menuItem.collapseActionView();
            handled = true;
        }
        return handled;
    }
}
