/*
 * Shows the home screen as a grid RecyclerView of stream cells, fed by a presenter that the host
 * activity supplies. The grid starts with two columns. The adapter, with its extensions for tiles,
 * alerts, weather, featured stories and ads, is built on the first onStart and reused. Each
 * onStart reattaches the adapter, span lookup, tint hook and data observers and then attaches the
 * presenter, and onStop undoes these steps. The presenter pushes data, column counts, styles and
 * alert refreshes through the View methods. In TEST_MODE builds the options menu lists the styles
 * and sends the chosen one back to the presenter.
 */
package com.obdaro.android.mln.app.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.presenter.HomeScreenPresenter;
import com.obdaro.android.mln.app.ui.homescreen.SelectorStyleType;
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.tools.rx.RxBus;
import com.obdaro.mlndata.alerts.AppAlertService;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;
import com.ixrotor.android.mln.streams.adapter.StreamData;
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook;
import com.ixrotor.android.mln.streams.adapter.preparable.PreparingStreamDataAdapter;
import com.ixrotor.android.mln.streams.util.CellAdapterSpanLookup;
import com.ixrotor.android.mln.streams.util.MarginItemDecoration;

import java.util.Collections;
import java.util.List;

public class HomeScreenFragment extends Fragment implements HomeScreenPresenter.View {
    public static final String TAG = HomeScreenFragment.class.getSimpleName();
    private static final String SS_ACTIVE_STYLE = TAG + ".SS_ACTIVE_STYLE";
    private RecyclerView recyclerView;
    private PreparingStreamDataAdapter adapter;
    private CellAdapterSpanLookup lookup;
    private HomeScreenPresenter presenter;
    private GridLayoutManager layoutManager;
    private StreamTintHook tinter;
    /**
     * Both observers are created in onCreateView, registered on the adapter in onStart and
     * unregistered in onStop. Pairing them this way keeps each one registered at most once.
     */
    private RecyclerView.AdapterDataObserver decorationObserver;
    private RecyclerView.AdapterDataObserver scrollObserver;
    /**
     * The index of a style in this list is the menu item id that onOptionsItemSelected uses to
     * find it.
     */
    private List<String> styleList = Collections.emptyList();
    /**
     * This is the style shown checked in the menu. It is saved and restored across recreation and
     * may be null.
     */
    private String activeStyleName;
    /**
     * Created in createAdapter and passed to both alert extensions, so refreshAlerts only works
     * after the first onStart.
     */
    private RxBus<String> refreshAlertsBus;

    public HomeScreenFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_homescreen, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler);
        // The two-column start is only initial; setColumns changes both this span count and the
        // lookup.
        layoutManager = new GridLayoutManager(inflater.getContext(), 2 /* 2 columns */, GridLayoutManager.VERTICAL, false);

        Resources resources = getResources();
        float middleLineSpacing = resources.getDimension(R.dimen.stream_inner_padding);
        float edgeSpacing = resources.getDimension(R.dimen.stream_outer_padding);
        // Both arguments use the same spec, built from the outer and inner padding dimensions.
        MarginItemDecoration marginDecoration =
                new MarginItemDecoration(
                        MarginItemDecoration.Spec.newSpec(edgeSpacing).withMid(middleLineSpacing),
                        MarginItemDecoration.Spec.newSpec(edgeSpacing).withMid(middleLineSpacing)
                );

        // take the decoration and make an action to recalculate the decoration when adapter data changes.
        decorationObserver = marginDecoration.createOffsetInvalidator(recyclerView);

        // If items are inserted exactly at the first visible position, the list scrolls to that
        // position so the new items come into view. Example: first visible 0 and an insert at 0
        // scrolls to 0. An insert at 5 while position 0 is first visible does nothing.
        scrollObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                final int firstVisible = layoutManager.findFirstVisibleItemPosition();
                if (firstVisible == positionStart) {
                    recyclerView.scrollToPosition(positionStart);
                }
            }
        };
        recyclerView.addItemDecoration(marginDecoration);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        // onStart casts the activity to HomeScreenHost to get the presenter, so a wrong host is
        // rejected here, before that cast can fail.
        Preconditions.checkState(activity != null && activity instanceof HomeScreenHost,
                "Activity must implement HomePageHost");

        // On first creation there is no saved state and activeStyleName stays null.
        if (savedInstanceState != null) {
            activeStyleName = savedInstanceState.getString(SS_ACTIVE_STYLE, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The adapter is created once per fragment instance. setAdapter is called only when the
        // RecyclerView lacks it, for example after onDestroyView cleared it and a new view was
        // inflated.
        if (adapter == null) {
            adapter = createAdapter();
        }
        if (recyclerView.getAdapter() != adapter) {
            recyclerView.setAdapter(adapter);
        }

        if (tinter == null) {
            tinter = new StreamTintHook(MobileLocalNews.getAppThemeTinter().getColor());
        }

        // The presenter is fetched from the host on every start rather than cached across
        // instances.
        presenter = ((HomeScreenHost) getActivity()).getPresenter();

        // The lookup is built once. On later starts it is pointed at the adapter again, because
        // onStop called clear on it.
        if (lookup == null) {
            lookup = new CellAdapterSpanLookup(1, adapter);
        } else {
            lookup.setAdapter(adapter);
        }
        layoutManager.setSpanSizeLookup(lookup);

        // clearHooks and the unregister calls in onStop remove these again, so each start adds the
        // hook and observers only once.
        adapter.addHook(tinter);
        adapter.registerAdapterDataObserver(decorationObserver);
        adapter.registerAdapterDataObserver(scrollObserver);

        // setData and setColumns use the adapter and lookup, which are already in place when the
        // presenter is attached.
        presenter.attach(this);

        setHasOptionsMenu(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Every step is null-guarded, so stopping is a no-op for anything that was never set up.
        if (presenter != null) {
            presenter.detach();
        }
        if (lookup != null) {
            lookup.clear();
        }
        if (adapter != null) {
            if (decorationObserver != null) {
                adapter.unregisterAdapterDataObserver(decorationObserver);
            }
            if (scrollObserver != null) {
                adapter.unregisterAdapterDataObserver(scrollObserver);
            }
            adapter.clearHooks();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (recyclerView != null) {
            // Only the view lets go of the adapter. The adapter object is kept for the next view.
            recyclerView.setAdapter(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SS_ACTIVE_STYLE, activeStyleName);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu_hacks item is always removed; only the style group can stay.
        inflater.inflate(R.menu.homepage_debug, menu);

        menu.removeItem(R.id.menu_hacks);

        // The style submenu appears only in TEST_MODE builds and after setStyles gave a non-empty
        // list. Otherwise the whole group item is removed.
        if (BuildConfig.TEST_MODE && !styleList.isEmpty()) {
            MenuItem styleGroup = menu.findItem(R.id.style_group);
            SubMenu styleGroupMenu = styleGroup.getSubMenu();

            // Ids run 0, 1, 2 in styleList order. Example: for styles [a, b], item 1 maps back to
            // b in onOptionsItemSelected.
            int idCounter = 0;
            for (String styleName : styleList) {
                SelectorStyleType styleType = SelectorStyleType.parseStyle(styleName);
                int iconRes;
                String menuLabel;
                boolean active = styleName.equals(activeStyleName);
                // Style types other than the three listed get the "Featured Stories" label and
                // icon.
                switch (styleType) {
                    case TILES:
                        menuLabel = "Tiles";
                        iconRes = R.drawable.tiles_icn;
                        break;
                    case POWER_STRIP:
                        menuLabel = "Power Strip";
                        iconRes = R.drawable.power_strip_icn;
                        break;
                    case THE_HIGHLIGHTER:
                        menuLabel = "The Highlighter";
                        iconRes = R.drawable.the_highlighter_icn;
                        break;
                    default:
                        menuLabel = "Featured Stories";
                        iconRes = R.drawable.featured_stories_icn;
                        break;
                }
                MenuItem item = styleGroupMenu.add(R.id.style_group, idCounter, idCounter,
                        menuLabel);
                if (active) {
                    // The active style gets the theme-tinted icon and a check mark, while the
                    // other styles use the plain icon resource.
                    item.setIcon(MobileLocalNews.getAppThemeTinter().tintDrawable(getResources().getDrawable(iconRes)));
                    item.setChecked(true);
                } else {
                    getResources().getDrawable(iconRes).clearColorFilter();
                    item.setIcon(iconRes);
                }
                idCounter++;
            }
        } else {
            menu.removeItem(R.id.style_group);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result records whether the item was handled here. When it is false, the item is also
        // passed to the superclass. For the default-layout item, the style is reset to null and
        // the item is still passed on.
        boolean result = true;
        if (item.getItemId() == R.id.layout_menu_use_default) {
            if (null != presenter) {
                presenter.setStyle(null, getContext());
            }
            result = false;
        } else if (item.getGroupId() == R.id.style_group) {
            // The item id is the index into styleList set when the menu was built, so the list
            // must not have changed since then.
            String styleName = styleList.get(item.getItemId());
            if (null != presenter) {
                presenter.setStyle(styleName, getContext());
            }
        } else if (item.getItemId() == R.id.toggle_wx_visible) {
            if (null != presenter) {
                presenter.toggleWeatherVisibility(getContext());
            }
        } else {
            result = false;
        }
        return result ? result : super.onOptionsItemSelected(item);
    }

    @Override
    public void setColumns(int columns) {
        // The span count and the lookup are updated together so that cell spans match the new
        // column count.
        layoutManager.setSpanCount(columns);
        lookup.setColumns(columns);
    }

    @Override
    public void setData(List<StreamData> data) {
        adapter.setData(data);
    }

    @Override
    public void insertData(int index, StreamData data) {
        adapter.addData(index, data);
    }

    @Override
    public void removeData(int index) {
        adapter.removeData(index);
    }

    @Override
    public void refreshAlerts() {
        refreshAlertsBus.send("refresh");
    }

    @Override
    public void setStyles(List<String> styleList) {
        // The list is copied so later changes to the caller's list do not affect it. The menu
        // shows new styles only the next time it is rebuilt.
        this.styleList = ImmutableList.copyOf(styleList);
    }

    @Override
    public void setActiveStyle(String styleName) {
        activeStyleName = styleName;
        FragmentActivity activity = getActivity();
        if (null != activity) {
            // Rebuilding the menu moves the check mark and the tinted icon to the new style.
            activity.invalidateOptionsMenu();
        }
    }

    private PreparingStreamDataAdapter createAdapter() {
        ContentRetriever contentRetriever = MobileLocalNews.getContentRetriever();
        SettingRetriever settingsRetriever = MobileLocalNews.getSettingRetriever();
        WeatherModule wxModule = MobileLocalNews.getWeatherModule();
        PushModule pushModule = MobileLocalNews.getPushModule();
        ContentAlertService contentAlertService = new ContentAlertService(
                contentRetriever, pushModule.getPushManager(), true);
        // When the LIVE_TILE_URL setting is missing, alertUrl is null.
        final String alertUrl = (String) settingsRetriever.getSettingForKey("LIVE_TILE_URL")
                .orNull();
        AppAlertService appAlertService = new AppAlertService(
                MobileLocalNews.getNetworkService(), alertUrl);

        // A new bus is made each time the adapter is built, so there is one per fragment instance.
        // refreshAlerts sends on it.
        refreshAlertsBus = RxBus.publishBus("Alert refresh bus");
        final Context c = Preconditions.checkNotNull(getActivity(),
                "Unable to create adapter for home screen if not already attached to activity");
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(c);

        Integer numFeatured;
        boolean useFeaturedStories = !c.getResources()
                .getBoolean(R.bool.frontpage_article_list_use_wide_layout);
        // Narrow layouts use the FEATURED_STYLE_ARTICLE_COUNT setting, clamped to at least 1.
        // Example: a missing value or 0 gives 1, and "4" gives 4. Wide layouts always use 3.
        if (useFeaturedStories) {
            numFeatured = (Integer) settingsRetriever
                    .getSettingForKey("FEATURED_STYLE_ARTICLE_COUNT",
                            RxDataUtils.STRING_AS_INTEGER)
                    .orNull();
            if (null == numFeatured || 1 > numFeatured) {
                numFeatured = 1;
            }
        } else {
            // when we go to wide, always 3
            numFeatured = 3;
        }

        // The extensions are built in this order. The content alert and live tile alert extensions
        // share the same bus observable, so a single refreshAlerts call reaches both.
        List<StreamAdapter.Extension> extensions = new StreamExtensionBuilder()
                .categoryTile()
                .scrollableCell()
                .contentAlert(contentAlertService, refreshAlertsBus.asObservable(), prefs)
                .liveTileAlert(appAlertService, refreshAlertsBus.asObservable())
                .weatherTile(wxModule, pushModule.getPushManager().weatherManager)
                .featured(contentRetriever, numFeatured)
                .boxAd()
                .createExtensions();
        return new PreparingStreamDataAdapter(extensions);
    }

    /**
     * The host activity must implement this interface to supply the presenter that onStart
     * attaches to.
     */
    public interface HomeScreenHost {
        HomeScreenPresenter getPresenter();
    }

}
