/* Stand-in for ExoPlayer 2.8-era API (com.google.android.exoplayer2), a media renderer not served at a matching version: keeps the player's state and calls its listeners, renders nothing. */
package com.google.android.exoplayer2.trackselection;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.android.exoplayer2.source.TrackGroupArray;

/**
 * Keeps the selection parameters; with nothing rendered there are no tracks to map.
 */
public class DefaultTrackSelector extends MappingTrackSelector {
    public static final class SelectionOverride {
        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }

    public static final class Parameters {
        final SparseBooleanArray disabled;
        final SparseArray<SelectionOverride> overrides;

        Parameters(SparseBooleanArray disabled, SparseArray<SelectionOverride> overrides) {
            this.disabled = disabled;
            this.overrides = overrides;
        }

        public boolean getRendererDisabled(int rendererIndex) {
            return disabled.get(rendererIndex);
        }

        public SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
            // The groups argument is ignored here, so any override set for the renderer is
            // returned. ExoPlayer keys each override by renderer and track group array, and gives
            // null for a different array.
            return overrides.get(rendererIndex);
        }

        public ParametersBuilder buildUpon() {
            return new ParametersBuilder(this);
        }
    }

    public static final class ParametersBuilder {
        private final SparseBooleanArray disabled;
        private final SparseArray<SelectionOverride> overrides;

        ParametersBuilder(Parameters parameters) {
            disabled = parameters.disabled.clone();
            overrides = parameters.overrides.clone();
        }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            this.disabled.put(rendererIndex, disabled);
            return this;
        }

        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
            overrides.put(rendererIndex, override);
            return this;
        }

        public ParametersBuilder clearSelectionOverrides(int rendererIndex) {
            overrides.remove(rendererIndex);
            return this;
        }

        public Parameters build() {
            return new Parameters(disabled, overrides);
        }
    }

    private Parameters parameters = new Parameters(new SparseBooleanArray(), new SparseArray<SelectionOverride>());

    public DefaultTrackSelector() {
    }

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }

    public Parameters getParameters() {
        return parameters;
    }

    public ParametersBuilder buildUponParameters() {
        return parameters.buildUpon();
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public void setParameters(ParametersBuilder builder) {
        this.parameters = builder.build();
    }

    @Override
    public MappedTrackInfo getCurrentMappedTrackInfo() {
        // This stub always returns null. ExoPlayer returns null only while no track selection is
        // active.
        return null;
    }
}
