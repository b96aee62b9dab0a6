/*
 * Map container that inflates a Google MapView together with a callout, a swipeable legend pager
 * and a legend info popup, and forwards the host's lifecycle calls to the MapView.
 * dispatchTouchEvent watches every touch before the children see it. On a down it records whether
 * the finger hit the callout or legend and starts a long-press timer. A move beyond a small radius
 * or an up cancels that timer. When the timer fires, longPressRunnable either shows the legend
 * color readout or reports a long touch on open map. The touch fields are shared between these two
 * paths and are reset on each up.
 */
package com.bradanor.velocityweather.Map;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.bradanor.velocityweather.R;
import com.bradanor.velocityweather.UI.CalloutView;
import com.bradanor.velocityweather.UI.Legend.LegendInfoLayout;
import com.bradanor.velocityweather.UI.Legend.LegendSlidePagerAdapter;
import com.bradanor.velocityweather.UI.Legend.LegendViewPager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

public class WeatherMapView extends RelativeLayout
{
    /**
     * Raw screen coordinates of the last accepted down, used for the move-cancel distance and by
     * the long-press runnable.
     */
    private float touchX;
    private float touchY;
    /**
     * Holds the down event only while a long press is pending. Nulling it on a move or up stops
     * the runnable from reporting anything.
     */
    private MotionEvent touchEvent;
    private TouchListener touchListener;
    private RotateListener rotateListener;
    private LongTouchListener longTouchListener;
    /**
     * Set on a down that lands on the callout or legend, so touchListener stops receiving events
     * until the next up clears the flags.
     */
    private boolean calloutTouched = false;
    private boolean legendTouched = false;
    private float density;
    /**
     * System long-press delay, used as the timer for longPressRunnable.
     */
    private final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    private final Handler handler = new Handler();
    LegendViewPager legendViewPager;
    LegendSlidePagerAdapter legendAdapter;
    private MapView mapView;
    private GoogleMap googleMap;
    RelativeLayout uiLayout;
    RelativeLayout mapLayout;
    CalloutView calloutView;
    LegendInfoLayout legendInfoLayout;
    private LegendInfoListener legendInfoListener;

    public WeatherMapView(Context context)
    {
        super(context);
        init(context);
    }

    public WeatherMapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public WeatherMapView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        // Every child reference is looked up from the inflated layout here, so the layout must
        // contain these ids with matching view types.
        LayoutInflater inflater = (LayoutInflater)context.
            getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate(R.layout.wm_weather_map_view, this, true);
        mapView = (MapView)findViewById(R.id.wm_WeatherMapView_GoogleMapView);
        uiLayout = (RelativeLayout)findViewById(R.id.wm_WeatherMapView_UILayout);
        mapLayout = (RelativeLayout)findViewById(R.id.wm_WeatherMapView_mapLayout);
        calloutView = (CalloutView)findViewById(R.id.wm_WeatherMapView_CalloutView);
        density = getContext().getResources().getDisplayMetrics().density;
        legendViewPager = (LegendViewPager)findViewById(R.id.wm_WeatherMapView_LegendViewPager);
        // The adapter is created per view and attached at once, so the legend pager has pages
        // before any touch is handled.
        legendAdapter = new LegendSlidePagerAdapter(context);
        legendViewPager.setAdapter(legendAdapter);
        legendInfoLayout = (LegendInfoLayout)findViewById(R.id.wm_WeatherMapView_LegendInfoLayout);
    }

    /**
     * Left and right margins are raw pixels plus a 10 dp inset for the callout only. Example at
     * density 2 with left 16: the callout leftMargin is 16 + 20 = 36. The legend info popup sits
     * 50 dp above the bottom padding.
     */
    protected void setMapPadding(final int left, final int top, final int right, final int bottom)
    {
        double density = getContext().getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)calloutView.getLayoutParams();
        lp.bottomMargin = bottom;
        lp.leftMargin = (int)(left + (10 * density));
        lp.rightMargin = (int)(right + (10 * density));
        calloutView.setLayoutParams(lp);
        lp = (RelativeLayout.LayoutParams)legendViewPager.getLayoutParams();
        lp.bottomMargin = bottom;
        lp.leftMargin = left;
        lp.rightMargin = right;
        legendViewPager.setLayoutParams(lp);
        lp = (RelativeLayout.LayoutParams)legendInfoLayout.getLayoutParams();
        lp.bottomMargin = (int)(bottom + (50 * density));
        legendInfoLayout.setLayoutParams(lp);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            if (legendViewPager != null && legendViewPager.getVisibility() == View.VISIBLE)
            {
                final int[] legendLocation = new int[2];
                legendViewPager.getLocationOnScreen(legendLocation);
                // The hit box reaches 30 dp above the pager's top edge, so touches just above the
                // legend still count. At density 3 that is 90 px.
                Rect legendViewPagerBounds = new Rect(legendLocation[0], (int)(legendLocation[1] - (30 * density)),
                    legendLocation[0] + legendViewPager.getWidth(), legendLocation[1] + legendViewPager.getHeight());
                legendTouched = legendViewPagerBounds.contains((int)ev.getRawX(), (int)ev.getRawY());
            }
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            if (calloutView != null && calloutView.getVisibility() == View.VISIBLE)
            {
                final int[] calloutLocation = new int[2];
                calloutView.getLocationOnScreen(calloutLocation);
                Rect calloutViewBounds = new Rect(calloutLocation[0], (int)(calloutLocation[1] - (30 * density)),
                    calloutLocation[0] + calloutView.getWidth(), calloutLocation[1] + calloutView.getHeight());
                calloutTouched = calloutViewBounds.contains((int)ev.getRawX(), (int)ev.getRawY());
            }
        }

        // The timer starts only for downs inside this view's own screen bounds.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            int[] location = new int[2];
            getLocationOnScreen(location);
            Rect mapViewBounds = new Rect(location[0], location[1], location[0] + getWidth(), location[1] + getHeight());
            if (mapViewBounds.contains((int)ev.getRawX(), (int)ev.getRawY()))
            {
                touchEvent = ev;
                touchX = touchEvent.getRawX();
                touchY = touchEvent.getRawY();
                handler.postDelayed(longPressRunnable, longPressTimeout);
            }
        }
        else if (ev.getAction() == MotionEvent.ACTION_MOVE)
        {
            // While the legend popup is showing, a move scrubs the color readout to the finger's x
            // instead of cancelling anything.
            if (legendInfoLayout.getVisibility() == View.VISIBLE)
            {
                Pair<Integer, String> allParams = legendViewPager.getColor((int)ev.getRawX());
                legendInfoLayout.setParams(allParams.second, allParams.first);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)legendInfoLayout.getLayoutParams();
                lp.leftMargin = calculateLegendX(ev.getRawX());
                legendInfoLayout.setLayoutParams(lp);
            }
            else
            {
                // A move of more than 8 dp from the down point cancels the long press. At density
                // 2 the limit is 16 px, so a move of (10, 12) px, about 15.6 px, keeps the timer
                // alive.
                final double distance = Math.sqrt(Math.pow(ev.getRawX() - touchX, 2.0) + Math.pow(ev.getRawY() - touchY, 2.0));
                if (distance > (8 * density))
                {
                    handler.removeCallbacks(longPressRunnable);
                    touchEvent = null;
                }
            }
        }
        else if (ev.getAction() == MotionEvent.ACTION_UP)
        {
            // An up always restores legend paging, hides the popup and cancels any pending long
            // press.
            legendViewPager.setPagingEnabled(true);
            legendInfoLayout.setVisibility(View.GONE);
            handler.removeCallbacks(longPressRunnable);
            touchEvent = null;

            // Map gestures are turned back on only when the down hit the callout or legend, the
            // only case in which the runnable may have turned them off.
            if (googleMap != null && (calloutTouched || legendTouched))
            {
                googleMap.getUiSettings().setScrollGesturesEnabled(true);
                googleMap.getUiSettings().setZoomGesturesEnabled(true);
            }
            // onLegendHidden fires on every up, whether or not the popup was shown.
            if (legendInfoListener != null)
            {
                legendInfoListener.onLegendHidden();
            }
        }

        // The flags are cleared only after this call, so the up that ends a callout or legend
        // touch is also withheld from touchListener.
        if (touchListener != null && !calloutTouched && !legendTouched) touchListener.onTouch(this, ev);
        if (ev.getAction() == MotionEvent.ACTION_UP)
        {
            calloutTouched = false;
            legendTouched = false;
        }
        // The event always continues to the children, so the map, callout and pager still get it.
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Clamps the popup's left edge so it stays centered on the finger but at least 7 dp inside the
     * map. Example with padding 14, popup width 200 and map width 1080: a touch at 50 gives 14, at
     * 500 gives 400, and at 1000 gives 1080 - 200 - 14 = 866.
     */
    private int calculateLegendX(float touchX)
    {
        int padding = (int)(7 * density);
        int leftX = (int)(touchX - (0.5 * legendInfoLayout.getWidth()));
        if (touchX - (legendInfoLayout.getWidth() / 2) - padding < 0.0f)
        {
            return padding;
        }
        if (touchX + (legendInfoLayout.getWidth() / 2) < mapView.getWidth() - padding)
        {
            return leftX;
        }
        return mapView.getWidth() - legendInfoLayout.getWidth() - padding;
    }

    /** Called when the layout changes. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Lets the owner react to rotation and other configuration changes after the default handling
     * runs.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (rotateListener != null) rotateListener.onRotate();
    }

    /**
     * Call MapView onCreate(Bundle)
     */
    public void onCreate(Bundle savedInstanceState)
    {
        if (mapView != null) mapView.onCreate(savedInstanceState);
    }

    /**
     * Call MapView onResume()
     */
    public void onResume()
    {
        if (mapView != null) mapView.onResume();
    }

    /**
     * Call MapView onPause()
     */
    public void onPause()
    {
        if (mapView != null) mapView.onPause();
    }

    /**
     * Call MapView onDestroy()
     */
    public void onDestroy()
    {
        // Drops all child and map references. After this the lifecycle forwards and getMapAsync do
        // nothing because mapView is null.
        if (mapView != null) mapView.onDestroy();
        mapView = null;
        calloutView = null;
        legendViewPager = null;
        legendAdapter = null;
        legendInfoLayout = null;
        googleMap = null;
    }

    /**
     * Call MapView onSaveInstanceState(Bundle)
     */
    public void onSaveInstanceState(Bundle outState)
    {
        if (mapView != null) mapView.onSaveInstanceState(outState);
    }

    /**
     * Call MapView onLowMemory()
     */
    public void onLowMemory()
    {
        if (mapView != null) mapView.onLowMemory();
    }

    /**
     * Caches the map so the touch code can toggle its scroll and zoom gestures. Until the map is
     * ready, googleMap is null and that toggling is skipped.
     */
    void getMapAsync(final OnMapReadyCallback callback)
    {
        if (mapView != null)
        {
            mapView.getMapAsync(new OnMapReadyCallback()
            {
                @Override
                public void onMapReady(GoogleMap googleMap)
                {
                    WeatherMapView.this.googleMap = googleMap;
                    if (callback != null) callback.onMapReady(googleMap);
                }
            });
        }
    }

    void setOnWeatherMapViewTouchListener(TouchListener l) { touchListener = l; }
    void setOnWeatherMapViewRotateListener(RotateListener l) { rotateListener = l; }
    void setOnWeatherMapViewLongTouchListener(LongTouchListener l) { longTouchListener = l; }
    public void setOnWeatherMapViewLegendInfoListener(LegendInfoListener l) {legendInfoListener = l;}

    /**
     * Runs on the handler after the long-press delay. It tests the stored down coordinates against
     * the overlays, not the finger's current position.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (longTouchListener != null)
            {
                boolean legendContainsTouch = false;
                if (legendViewPager != null && legendViewPager.getVisibility() == View.VISIBLE)
                {
                    final int[] location = new int[2];
                    legendViewPager.getLocationOnScreen(location);
                    Rect boundsRect = new Rect(location[0], (int)(location[1] - (30 * density)),
                            (int)(location[0] + legendViewPager.getWidth()), location[1] + legendViewPager.getHeight());
                    legendContainsTouch = boundsRect.contains((int)touchX, (int)touchY);
                }

                boolean calloutContainsTouch = false;
                if (calloutView != null && calloutView.getVisibility() == View.VISIBLE)
                {
                    final int[] location = new int[2];
                    calloutView.getLocationOnScreen(location);
                    Rect rect = new Rect(location[0], (int)(location[1] - (30 * density)),
                            location[0] + calloutView.getWidth(), location[1] + calloutView.getHeight());
                    calloutContainsTouch = rect.contains((int)touchX, (int)touchY);
                }

                // Scroll and zoom are turned off so that dragging over the legend or callout does
                // not pan the map. The up handler turns them back on.
                if (googleMap != null && (calloutContainsTouch || legendContainsTouch))
                {
                    googleMap.getUiSettings().setScrollGesturesEnabled(false);
                    googleMap.getUiSettings().setZoomGesturesEnabled(false);
                }

                // The popup appears only if the pager is not mid-swipe and getColor returns a
                // value. Paging is then turned off so a drag scrubs colors instead of changing
                // pages.
                if (touchEvent != null && legendContainsTouch && !legendViewPager.isScrolling())
                {
                    Pair<Integer, String> allParams = legendViewPager.getColor((int)(touchX));
                    if (allParams != null)
                    {
                        legendInfoLayout.setVisibility(View.VISIBLE);
                        legendInfoLayout.setParams(allParams.second, allParams.first);
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)legendInfoLayout.getLayoutParams();
                        lp.leftMargin = calculateLegendX(touchX);
                        legendInfoLayout.setLayoutParams(lp);
                        legendViewPager.setPagingEnabled(false);
                        if (legendInfoListener != null)
                        {
                            legendInfoListener.onLegendShown();
                        }
                    }
                }

                // Long touches are reported only for presses outside both overlays.
                if (touchEvent != null && !legendContainsTouch && !calloutContainsTouch)
                {
                    longTouchListener.onLongTouch(touchEvent, touchX, touchY);
                }
            }
        }
    };

    /**
     * Package-private hooks used by the map code that owns this view, apart from the public legend
     * info setter.
     */
    interface TouchListener { boolean onTouch(View view, MotionEvent event); }
    interface RotateListener { void onRotate(); }
    interface LongTouchListener { boolean onLongTouch(MotionEvent e, float touchX, float touchY); }
    interface LegendInfoListener { void onLegendShown(); void onLegendHidden(); }
}
