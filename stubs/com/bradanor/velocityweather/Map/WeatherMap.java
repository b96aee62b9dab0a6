/* Stand-in for the Baron weather SDK: the listeners of the weather map. */
package com.bradanor.velocityweather.Map;

import com.google.android.gms.maps.model.LatLng;

public interface WeatherMap {
    interface OnWeatherMapLongClickListener {
        void onWeatherMapLongClick(LatLng location);
    }

    interface AnimationLoadingProgressListener {
        void onAnimationLoadingProgress(int loaded, int total);
    }
}
