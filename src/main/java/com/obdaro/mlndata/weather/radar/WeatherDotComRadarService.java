/*
 * Fetches the whole series document on every call, decodes it into RadarServiceData, picks the
 * requested layer's series by its id, and builds a RadarLayerSequence whose tiles point at the
 * tile server. Nothing is cached, so each subscription makes a new request.
 */
package com.obdaro.mlndata.weather.radar;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.mlndata.weather.radar.data.RadarLayerData;
import com.obdaro.mlndata.weather.radar.data.RadarServiceData;

import okhttp3.HttpUrl;
import rx.Observable;
import rx.functions.Func1;

/**
 * Radar layers of the weather.com tile server: the series of every layer come from one
 * {"seriesInfo": {layerId: {"series": [{"ts", "fts"}]}}} document, and the tiles from
 * {server}/tile/{layerId}.
 */
public class WeatherDotComRadarService implements RadarService {
    private static final HttpUrl TILE_SERVER = HttpUrl.get("https://api.weather.com/v2/TileServer");
    private static final HttpUrl SERIES_URL = TILE_SERVER.newBuilder().addPathSegments("series/productSet").build();

    private final OkNetwork network;

    public WeatherDotComRadarService(OkNetwork network) {
        this.network = network;
    }

    @Override
    public Observable<RadarLayerSequence> getRadarSequence(final RadarLayer layer) {
        return network.getUrl(SERIES_URL.toString())
                .compose(OkUtil.responseAsType(RadarServiceData.class))
                .map(new Func1<RadarServiceData, RadarLayerSequence>() {
                    @Override
                    public RadarLayerSequence call(RadarServiceData data) {
                        final RadarLayerData series = data.getRadarSeries(layer.getId());
                        // A layer missing from the document becomes an error on the returned
                        // Observable rather than a null sequence.
                        if (series == null) {
                            throw new IllegalStateException("No radar series for layer " + layer.getId());
                        }
                        return RadarLayerSequence.create(TILE_SERVER, layer, series);
                    }
                });
    }
}
