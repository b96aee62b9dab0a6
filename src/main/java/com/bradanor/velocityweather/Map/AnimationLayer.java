/*
 * Base for map layers that play a sequence of weather product frames. It holds the frame list, the
 * product code, config and name, and an optional graphical request, and turns them into
 * point-value and legend requests. Subclasses fill these protected fields and set the layer type
 * with setType. The type decides which end of the frame list counts as newest. getLegend only
 * returns a task once both productCode and productConfig are non-null.
 */
package com.bradanor.velocityweather.Map;

import android.text.TextUtils;

import com.bradanor.velocityweather.Core.ProductInstance;
import com.bradanor.velocityweather.Core.RequestGraphicalProduct;
import com.bradanor.velocityweather.Core.RequestTextProduct;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.bradanor.velocityweather.Utilities.AsyncTask;
import com.google.android.gms.maps.model.LatLng;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public abstract class AnimationLayer extends Layer
{
    /**
     * Layer type values for setType. getNewestProductInstance treats a RADAR list as newest-first
     * and every other type as newest-last.
     */
    public static final int RADAR = 0;
    public static final int FORECAST = 1;

    /** The latest version of each animation frame. */
    protected List<ProductInstance> productInstances = new ArrayList<>();

    /** (Optional) A query object for the current animation parameters. */
    protected RequestGraphicalProduct requestProduct;

    /** The time interval between animation frames. */
    protected float timestep;

    /** The time animation frames will expire. */
    protected float expires;

    /** The current product code. */
    protected String productCode;

    /** The current product config. */
    protected String productConfig;


    /** Human readable name for current animation. */
    protected String productName;

    /** Animation is animated. */
    protected boolean animated = true;

    /** Animation layer listener. */
    protected AnimationLayerListener listener;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}
    /**
     * Defaults to 0, which equals RADAR.
     */
    private int type = 0;

    public ProductInstance getNewestProductInstance()
    {
        if (productInstances == null || productInstances.isEmpty()) return null;
        // Example with three frames: a RADAR layer returns index 0, a FORECAST layer returns index
        // 2.
        return (type == RADAR) ? productInstances.get(0) : productInstances.get(productInstances.size() - 1);
    }

    public List<ProductInstance> getProductInstances()
    {
        // Returns a fresh list so callers cannot add or remove frames in the layer's own list.
        return new ArrayList<>(productInstances);
    }

    @Type
    public int getType()
    {
        return type;
    }

    protected void setType(@Type int type)
    {
        this.type = type;
    }

    public RequestTextProduct getPointQuery(
        final LatLng atLatLngPos,
        final VelocityWeatherAPI.RequestPointQueryCallback callback)
    {
        if (atLatLngPos == null || callback == null)
            return null;

        if (getNewestProductInstance() != null)
        {
            // The forecast time comes from the optional request object, so it stays null when no
            // request has been set.
            String forecastTime = null;
            if (requestProduct != null)
            {
                forecastTime = requestProduct.getForecastTime();
            }
            // With a non-empty forecast time, that time goes first and the newest frame's time
            // goes second. Otherwise the newest frame's time goes first and the second argument is
            // null.
            return VelocityWeatherAPI.requestPointQuery(productCode, productConfig,
                    !TextUtils.isEmpty(forecastTime) ? forecastTime : getNewestProductInstance().time,
                    !TextUtils.isEmpty(forecastTime) ? getNewestProductInstance().time : null,
                    atLatLngPos,
                    callback);
        }
        else
        {
            // With no frames the error goes to the callback at once and null is returned, so
            // callers must handle both the callback and the missing task.
            callback.onResponse(null, new Throwable("No product instances for " + "productCode " + productCode));
        }
        return null;
    }

    public AsyncTask getLegend(final VelocityWeatherAPI.RequestProductLegendsCallback callback)
    {
        if (productCode == null || productConfig == null)
        {
            // Missing product settings are reported through the callback, and null is returned in
            // place of a task.
            callback.onResponse(null, new Throwable("productCode == null || productConfig == null"));
            return null;
        }

        return VelocityWeatherAPI.requestLegends(productCode, productConfig, callback);
    }

    public String getProductCode()
    {
        return productCode;
    }

    public String getProductConfig()
    {
        return productConfig;
    }

    public String getProductName()
    {
        return productName;
    }

    public boolean isAnimated()
    {
        return animated;
    }

    protected void refresh(RefreshLayerCallback callback)
    {
    }

    public interface AnimationLayerListener
    {
        void didUpdateInstances(final AnimationLayer layer, final List<ProductInstance> productInstances);
    }
}
