/*
 * Turns a radar layer sequence into a list of tile overlays. The sequence's steps are split into
 * consecutive groups of groupSize. The first step of each group is taken, null steps are dropped,
 * each remaining step is converted to an overlay, and the result is cut to at most overlayCount
 * entries. The same step-to-overlay converter is used for single steps.
 */
package com.obdaro.android.mln.app.ui.radar.layers;

import android.support.annotation.Nullable;

import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.mlndata.weather.radar.RadarLayerSequence;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import rx.functions.Func1;

public class WeatherOverlayUtils {

    public static List<WeatherTileOverlay> convertSequenceToOverlayList(final RadarLayerSequence sequence, final int overlayCount, final int groupSize) {
        final ImmutableList.Builder<WeatherTileOverlay> layersBuilder = ImmutableList.builder();
        // With 10 steps and groupSize 3, the groups are steps 0–2, 3–5, 6–8 and 9, so the first
        // steps are 0, 3, 6 and 9. With overlayCount 2 the result is the overlays for steps 0 and
        // 3. Lists.partition rejects a groupSize of zero or less.
        return FluentIterable.from(Lists.partition(sequence.getSteps(), groupSize))
                .transform(RxDataUtils.funcAsFunction(FIRST_STEP_FROM_LIST))
                .filter(Predicates.notNull())
                .transform(RxDataUtils.funcAsFunction(getStepConverter()))
                .limit(overlayCount)
                .toList();
    }

    public static WeatherTileOverlay convertStepToOverlay(RadarLayerSequence.RadarLayerStep step) {
        return getStepConverter().call(step);
    }

    private static Func1<RadarLayerSequence.RadarLayerStep, WeatherTileOverlay> getStepConverter() {
        return step -> {
            // The overlay id is the step's time slice in seconds, written as a decimal string.
            final String id = Long.toString(step.getTimeSliceSecs());
            return WeatherTileOverlay.builder()
                    .id(id)
                    .url(step.getUrl())
                    .time(step.getTime())
                    .build();
        };
    }

    private static final Func1<List<RadarLayerSequence.RadarLayerStep>, RadarLayerSequence.RadarLayerStep> FIRST_STEP_FROM_LIST = new Func1<List<RadarLayerSequence.RadarLayerStep>, RadarLayerSequence.RadarLayerStep>() {
        @Override
        @Nullable
        public RadarLayerSequence.RadarLayerStep call(@Nullable List<RadarLayerSequence.RadarLayerStep> radarLayerSteps) {
            // Returns null for an empty or null list; the notNull filter that follows removes such
            // entries.
            return Iterables.getFirst(radarLayerSteps, null);
        }
    };
}
