/*
 * Describes a weather card in a content stream. The target (URI, channel id, units) is fixed at
 * construction and also decides the item's id. The weather channel and daily forecast can be saved
 * on the item later, once they are loaded. Those saved values can be replaced or cleared at any
 * time and play no part in the id.
 */
package com.obdaro.android.mln.app.ui.stream.data;

import android.support.annotation.Nullable;

import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.obdaro.mlndata.weather.service.data.v1.DailyForecastData;
import com.google.common.base.Strings;
import com.ixrotor.android.mln.streams.adapter.StreamData;

public class WeatherStreamData implements StreamData,StreamData.Spannable{
    public static final String TAG = "WeatherStreamData";
    /**
     * Fallback id, used when neither a channel id nor units were given.
     */
    private static final String CURRENT_WEATHER_CHANNEL_ID = TAG+".CURRENT_WEATHER_CHANNEL_ID:";
    private final String dataId;

    @Nullable
    private WeatherContentChannel channel;

    @Nullable
    public final MlnUri weatherUri;

    @Nullable
    public final String targetChannelId;

    @Nullable
    public final WeatherService.Units targetUnits;

    @Nullable
    private DailyForecastData forecastData;

    public WeatherStreamData(
            @Nullable final MlnUri weatherUri,
            @Nullable final String targetChannelId,
            @Nullable final WeatherService.Units targetUnits
    ){
        this.weatherUri = weatherUri;
        this.targetChannelId = targetChannelId;
        this.targetUnits = targetUnits;
        // Must run after targetChannelId and targetUnits are assigned, because createId reads
        // both.
        this.dataId = createId();
    }

    @Override
    public String getId() {
        return dataId;
    }

    public void saveChannel(
            @Nullable final WeatherContentChannel channel
    ){
        this.channel = channel;
    }

    @Nullable
    public WeatherContentChannel getSavedChannel(){
        return this.channel;
    }

    public void saveForecastData(
            @Nullable final DailyForecastData forecastData
    ){
        this.forecastData = forecastData;
    }

    @Nullable
    public DailyForecastData getSavedForecastData(){
        return this.forecastData;
    }

    /**
     * Joins the channel id and the units' string form with no separator, skipping either one when
     * it is null. For example, channel id abc with null units gives abc. If both are null, or the
     * result is empty, the fixed CURRENT_WEATHER_CHANNEL_ID value is used, so every target-less
     * instance shares the same id. The weatherUri is not part of the id.
     */
    private String createId(){
        final StringBuilder sb = new StringBuilder();
        if(null != targetChannelId) sb.append(targetChannelId);
        if(null != targetUnits) sb.append(targetUnits);
        final String id = sb.toString();
        return Strings.isNullOrEmpty(id) ? CURRENT_WEATHER_CHANNEL_ID : id;
    }

    @Override
    public boolean isWide() {
        return true;
    }
}
