package com.obdaro.mlndata.weather.radar;

/**
 * The map layers of the radar service, with the id the service names them by. Forecast layers
 * step through forecast times, the others through past observations.
 */
public enum RadarLayer {
    /**
     * The id must equal the layer's key in the service's seriesInfo; any other id makes
     * getRadarSequence fail.
     */
    RADAR("radar", false),
    SAT("sat", false),
    CLOUDS("cloudsFcst", true),
    DEWPOINT("dewpointFcst", true),
    FEELS_LIKE("feelsLikeFcst", true),
    PRECIP_24HR("precip24hr", false),
    SNOW_24HR("snow24hr", false),
    TEMP("temperatureFcst", true),
    UV("uvFcst", true),
    WINDSPEED("windSpeedFcst", true);

    private final String id;
    private final boolean forecast;

    RadarLayer(String id, boolean forecast) {
        this.id = id;
        this.forecast = forecast;
    }

    public String getId() {
        return id;
    }

    public boolean isForecast() {
        return forecast;
    }
}
