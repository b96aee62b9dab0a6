/* Stand-in for the Baron weather SDK's web API: point queries and legends are not served here, so
   each request answers its callback with an error. */
package com.bradanor.velocityweather.Core;

import com.bradanor.velocityweather.Utilities.AsyncTask;
import com.google.android.gms.maps.model.LatLng;

public class VelocityWeatherAPI {
    public interface RequestPointQueryCallback {
        void onResponse(String response, Throwable error);
    }

    public interface RequestProductLegendsCallback {
        void onResponse(Object legends, Throwable error);
    }

    public static RequestTextProduct requestPointQuery(String productCode, String productConfig, String time,
                                                       String validTime, LatLng position,
                                                       RequestPointQueryCallback callback) {
        callback.onResponse(null, new Throwable("Point queries are not available"));
        return new RequestTextProduct();
    }

    public static AsyncTask requestLegends(String productCode, String productConfig,
                                           RequestProductLegendsCallback callback) {
        callback.onResponse(null, new Throwable("Legends are not available"));
        return new AsyncTask();
    }
}
