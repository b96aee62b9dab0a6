/*
 * Builds every service URL from one base url and fetches the JSON ones through the shared
 * OkNetwork, decoding each reply with OkUtil.responseAsType; the alerts reply is then split into
 * single Alert items. A request runs only when the returned Observable is subscribed, once per
 * subscription. The forecast page url is only built, never fetched.
 */
package com.obdaro.mlndata.weather.service;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.mlndata.weather.service.data.v1.Alert;
import com.obdaro.mlndata.weather.service.data.v1.AlertData;
import com.obdaro.mlndata.weather.service.data.v1.CurrentConditionData;
import com.obdaro.mlndata.weather.service.data.v1.DailyForecastData;
import com.obdaro.mlndata.weather.service.util.Alerts;

import java.util.Locale;

import okhttp3.HttpUrl;
import rx.Observable;

/**
 * The weather service of a weather channel: GET {service}/v1/conditions/{id}.json,
 * {service}/v1/forecast/daily/{id}.json and {service}/v1/alerts/{id}.json, and the forecast web
 * page {service}/forecast/{id}?units=imperial|metric&selector=true|false.
 */
public class WeatherService {

    public enum Units {
        IMPERIAL, METRIC
    }

    private final OkNetwork network;
    private final HttpUrl serviceUrl;

    public WeatherService(OkNetwork network, String serviceUrl) {
        this.network = network;
        // HttpUrl.get throws IllegalArgumentException for text that is not an http or https url,
        // so a bad service url fails here at construction rather than at the first request.
        this.serviceUrl = HttpUrl.get(serviceUrl);
    }

    public Observable<CurrentConditionData> getCurrentConditions(String channelId) {
        return network.getUrl(dataUrl("conditions", channelId))
                .compose(OkUtil.responseAsType(CurrentConditionData.class));
    }

    public Observable<DailyForecastData> getDailyForecast(String channelId) {
        return network.getUrl(dataUrl("forecast/daily", channelId))
                .compose(OkUtil.responseAsType(DailyForecastData.class));
    }

    /**
     * Emits the channel's alerts one by one, expired ones included.
     */
    public Observable<Alert> getAlertsForChannel(String channelId) {
        return network.getUrl(dataUrl("alerts", channelId))
                .compose(OkUtil.responseAsType(AlertData.class))
                .flatMap(Alerts.EXTRACT_ALERTS);
    }

    /**
     * @return the page that shows the channel's forecast, with a location selector when asked
     */
    public String getForecastWebpageUrlForChannelId(String channelId, Units units, boolean enableSelector) {
        return serviceUrl.newBuilder()
                .addPathSegment("forecast")
                .addPathSegment(channelId)
                .addQueryParameter("units", units.name().toLowerCase(Locale.US))
                .addQueryParameter("selector", String.valueOf(enableSelector))
                .build()
                .toString();
    }

    /**
     * kind may hold slashes, since addPathSegments splits "forecast/daily" into two segments,
     * while the channel id is added as one encoded segment, so a slash in it is escaped;
     * conditions and abc give {service}/v1/conditions/abc.json.
     */
    private String dataUrl(String kind, String channelId) {
        return serviceUrl.newBuilder()
                .addPathSegment("v1")
                .addPathSegments(kind)
                .addPathSegment(channelId + ".json")
                .build()
                .toString();
    }

    @Override
    public String toString() {
        return "WeatherService(" + serviceUrl + ")";
    }
}
