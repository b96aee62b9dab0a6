/*
 * Turns the time data of a radar layer into an ordered list of steps, one step per animation
 * frame, each with a tile URL. create picks the forecast or current path from the layer flag. Both
 * paths extend a base tile URL with query parameters and return steps sorted by time in seconds.
 * createSequenceFrom instead sorts a list of steps the caller already built.
 */
package com.obdaro.mlndata.weather.radar;

import com.obdaro.mlndata.weather.radar.data.RadarLayerData;
import com.obdaro.mlndata.weather.radar.data.SeriesEntryData;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class RadarLayerSequence {
    /**
     * Sorted by ascending time. It is immutable when built by create and a mutable copy when built
     * by createSequenceFrom, and getSteps returns this list itself.
     */
    private List<RadarLayerStep> steps;

    private RadarLayerSequence(List<RadarLayerStep> steps) {
        this.steps = steps;
    }

    public List<RadarLayerStep> getSteps() {
        return steps;
    }

    public static RadarLayerSequence create(@NotNull HttpUrl baseLayerUrl, @NotNull RadarLayer layer, @NotNull RadarLayerData radarSeriesData) {
        Preconditions.checkNotNull(baseLayerUrl);
        Preconditions.checkNotNull(radarSeriesData);
        Preconditions.checkNotNull(layer);

        HttpUrl.Builder builder = baseLayerUrl.newBuilder();
        builder.addPathSegment("tile");
        builder.addPathSegment(layer.getId());

        HttpUrl baseTileUrl = builder.build();

        List<RadarLayerStep> steps;
        if (layer.isForecast()) {
            steps = buildStepsForForecast(baseTileUrl, layer, radarSeriesData);
        } else {
            steps = buildStepsForCurrent(baseTileUrl, layer, radarSeriesData);
        }

        RadarLayerSequence sequence = new RadarLayerSequence(steps);

        return sequence;
    }

    /**
     * Throws on a null or empty list. The copy leaves the caller's list in its original order, and
     * the sort uses the order defined by compareTo.
     */
    public static RadarLayerSequence createSequenceFrom(List<RadarLayerStep> unsortedSteps) {
        Preconditions.checkNotNull(unsortedSteps);
        Preconditions.checkArgument(unsortedSteps.size()>0);
        //make a copy of steps and then sort them
        List<RadarLayerStep> steps = Lists.newArrayList(unsortedSteps);
        Collections.sort(steps);
        return new RadarLayerSequence(steps);
    }

    private static List<RadarLayerStep> buildStepsForForecast(HttpUrl baseTileUrl, RadarLayer layer, RadarLayerData radarSeriesData) {
        List<RadarLayerStep> steps = ImmutableList.of();

        List<Long> forecastTimeslices = ImmutableList.of();

        // Only the first series entry is read, and an empty series leaves the steps empty. That
        // entry's ts is shared by every forecast step.
        SeriesEntryData entry = Iterables.getFirst(radarSeriesData.getSeries(), null);
        if(entry != null) {

            Long timeslice = entry.getTimeslice();

            // Copied so that sorting does not reorder the list the entry holds.
            forecastTimeslices = Lists.newArrayList(entry.getForecastTimeslices());
            Collections.sort(forecastTimeslices);

            if(timeslice != null && !forecastTimeslices.isEmpty()) {
                //if timeslice is null or the forecasts are empty, steps will be empty

                ImmutableList.Builder<RadarLayerStep> stepsBuilder = ImmutableList.builder();
                for(Long ts : forecastTimeslices) {
                    // For example, ts=1000 with forecasts [1600, 1300] gives steps at 1300 and
                    // 1600, with URLs ...?ts=1000&fts=1300 and ...?ts=1000&fts=1600.
                    HttpUrl stepUrl = baseTileUrl.newBuilder().addEncodedQueryParameter("ts", String.valueOf(timeslice)).addEncodedQueryParameter("fts", String.valueOf(ts)).build();
                    RadarLayerStep step = new RadarLayerStep(ts, stepUrl);
                    stepsBuilder.add(step);
                }
                steps = stepsBuilder.build();
            }
        }
        return steps;
    }

    private static List<RadarLayerStep> buildStepsForCurrent(HttpUrl baseTileUrl, RadarLayer layer, RadarLayerData radarSeriesData) {
        List<RadarLayerStep> steps = ImmutableList.of();

        List<Long> timeslices = Lists.newArrayList();
        List<SeriesEntryData> seriesData = radarSeriesData.getSeries();
        if(seriesData != null) {
            // Entries with a null ts are skipped. Duplicate ts values each produce their own step.
            for(SeriesEntryData entry : seriesData) {
                Long ts = entry.getTimeslice();
                if(ts != null) {
                    timeslices.add(ts);
                }
            }
        }

        // For example, entries with ts 1200, null and 900 give two steps in the order 900, 1200,
        // with URLs ...?ts=900 and ...?ts=1200.
        if(!timeslices.isEmpty()) {
            Collections.sort(timeslices);
            ImmutableList.Builder<RadarLayerStep> stepsBuilder = ImmutableList.builder();
            for(Long timeslice : timeslices) {
                HttpUrl stepUrl = baseTileUrl.newBuilder().addEncodedQueryParameter("ts", String.valueOf(timeslice)).build();
                RadarLayerStep step = new RadarLayerStep(timeslice, stepUrl);
                stepsBuilder.add(step);
            }

            steps = stepsBuilder.build();
        }

        return steps;
    }

    public static class RadarLayerStep implements Comparable<RadarLayerStep> {

        /**
         * Time slice in seconds since the epoch, as given by the service.
         */
        private long time;
        private HttpUrl url;

        public RadarLayerStep(long timeSliceSecs, HttpUrl url) {
            this.time = timeSliceSecs;
            this.url = url;
        }

        public long getTimeSliceSecs() {
            return time;
        }

        /**
         * Converts seconds to milliseconds. For example, 1500 becomes 1970-01-01T00:25:00Z.
         */
        public DateTime getTime() {
            return new DateTime(time*1000, DateTimeZone.UTC);
        }

        public HttpUrl getUrl() {
            return url;
        }

        /**
         * Adds an xyz parameter that joins the three numbers with colons. For example, (3, 5, 7)
         * gives xyz=3:5:7 after the step's ts and fts parameters.
         */
        public HttpUrl getUrlForTile(int tileX, int tileY, int zoom) {
            Joiner joiner = Joiner.on(":");
            String tilePosStr = joiner.join(tileX, tileY, zoom);
            HttpUrl tileUrl = url.newBuilder().addQueryParameter("xyz", tilePosStr).build();
            return tileUrl;
        }

        @Override
        public int compareTo(RadarLayerStep o) {
            //if this longified tiem - o.longifiedTime < 0 then this is earlier than the other
            return Long.compare(time, o.time);
        }
    }
}
