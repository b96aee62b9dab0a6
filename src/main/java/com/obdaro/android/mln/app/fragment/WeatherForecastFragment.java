/*
 * Shows a weather forecast as a web page in a WebView for the weather subcategory. newInstance
 * stores an optional channel id in the arguments. onCreateView configures the WebView and gives it
 * a web client carrying a signal extension built with this fragment. onActivityCreated builds a
 * presenter from the app's weather module and hands it that channel id. The presenter is attached
 * only between onResume and onPause, and this fragment implements its View side through
 * displayForecastForUrl and showError. Navigation and open signals start activities, and the other
 * signals are ignored.
 */
package com.obdaro.android.mln.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.presenter.WeatherForecastPresenter;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.web.extensions.ExtensibleWebClient;
import com.obdaro.android.mln.articles.web.extensions.MLNSignalExtension;
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.ixrotor.android.mln.views.behavior.FloatingAwareBehavior;

public class WeatherForecastFragment extends SubcategoryBaseFragment
        implements WeatherForecastPresenter.View,
        SignalReceiver {
    private static final String TAG = "WeatherForecastFragment";
    /**
     * The key is prefixed with TAG so it stays distinct from other keys that may share the
     * arguments bundle.
     */
    private static final String ARG_CHANNEL_ID = TAG + ".ARG_CHANNEL_ID";

    private WebView mWebView;
    private WeatherForecastPresenter mPresenter;

    public static WeatherForecastFragment newInstance(Optional<String> channelId) {
        WeatherForecastFragment instance = new WeatherForecastFragment();
        Bundle args = new Bundle();
        // An absent id leaves the key out, so getString later returns null and setChannelId is
        // never called.
        if (channelId.isPresent()) {
            args.putString(ARG_CHANNEL_ID, channelId.get());
        }
        instance.setArguments(args);
        return instance;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them, and the
     * channel id travels in the arguments instead.
     */
    public WeatherForecastFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_weather_forecast,
                container,
                false
        );

        mWebView = (WebView) view.findViewById(R.id.forecast_webview);
        FloatingAwareBehavior.enableInset(mWebView);
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The extension receives this fragment as its SignalReceiver, so the signal callbacks at
        // the end of this class are this fragment's side of it.
        ExtensibleWebClient webClient = new ExtensibleWebClient();
        webClient.addExtension(new MLNSignalExtension(this));
        mWebView.setWebViewClient(webClient);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This relies on the arguments bundle that newInstance always sets.
        String channelId = getArguments().getString(ARG_CHANNEL_ID);

        WeatherModule weather = MobileLocalNews.getWeatherModule();
        // A new presenter is built each time the activity is created, using the shared state and
        // service held by the weather module.
        mPresenter = new WeatherForecastPresenter(weather.getState(),weather.getService());
        // An empty id is treated the same as a missing one.
        if (!Strings.isNullOrEmpty(channelId)) {
            mPresenter.setChannelId(channelId);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
        // The presenter is attached only after the WebView has resumed, and it is detached again
        // in onPause.
        mPresenter.attachView(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
        mPresenter.detachView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view may never have been created, so mWebView can still be null here.
        if (mWebView != null) {
            mWebView.destroy();
        }
    }

    @Override
    protected SubcategoryType getSubcatType() {
        return SubcategoryType.WEATHER;
    }

    @Override
    public void displayForecastForUrl(String forecastUrl) {
        // The page is reloaded, and a page view recorded, only when the URL differs from the one
        // already shown. For example, the same URL pushed twice loads once and records one event.
        if (!Objects.equal(mWebView.getOriginalUrl(), forecastUrl)) {
            mWebView.loadUrl(forecastUrl);
            FragmentActivity activity = getActivity();
            // Without an attached activity the page still loads, but no page view event is
            // recorded.
            if (activity != null) {
                MLNSession mlnSession = MLNSession.getExistingInstance(activity);
                mlnSession.recordEvent(mlnSession.getEventFactory().createWebPageViewedEvent(forecastUrl));
            }
        }
    }

    @Override
    public void showError(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReadySignal() {
        //noop
    }

    @Override
    public void onHeightChangeSignal(float height) {
        //noop

    }

    @Override
    public void onNavigationSignal(NavigationSignal navigationSignal) {
        // getContext is null once the fragment is detached, and the signal is then dropped.
        Context ctx = getContext();
        if (ctx != null) {
            Intent intent = navigationSignal.getIntent(ctx);
            ctx.startActivity(intent);
        }
    }

    @Override
    public void onOpenSignal(OpenSignal openSignal) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The intent is handed on only when the signal yields one, and only while an activity
            // is attached.
            Optional<Intent> opt = openSignal.getIntent(activity, null, null, null);
            if (opt.isPresent())
                openSignal.handleIntent(activity, opt.get());
        }
    }

    @Override
    public void onAppEventSignal(AppEventSignal appEventSignal) {
        //noop
    }
}
