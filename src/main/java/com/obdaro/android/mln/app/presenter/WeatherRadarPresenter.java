/*
 * Presents a weather radar map by sitting between a View and a WeatherRadarInteractor, and it
 * receives the interactor's results through the Receiver callbacks it implements. The view is held
 * only weakly and starts empty, so every view call is guarded and silently skipped while no view
 * is attached. The chosen layer is saved in RadarSettings as an enum name and restored through
 * getPrimaryLayer when the view attaches or the map finishes loading. Map bounds must arrive
 * through mapPositionChanged before the animated radar layer can be chosen.
 */
package com.obdaro.android.mln.app.presenter;

import android.support.annotation.FloatRange;

import com.obdaro.android.mln.app.interactor.WeatherRadarInteractor;
import com.obdaro.android.mln.app.radar.settings.MapType;
import com.obdaro.android.mln.app.radar.settings.RadarSettings;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherImageOverlay;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherOverlayBounds;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherTileOverlay;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.radar.RadarLayer;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;
import java.util.List;

public class WeatherRadarPresenter implements WeatherRadarInteractor.Receiver {
    /**
     * Pairs each static layer with its data layer, and the inverse view turns a RadarLayer from a
     * callback back into a Layer. ANIMATED_RADAR has no entry, so the inverse of RadarLayer.RADAR
     * is always Layer.RADAR. ImmutableBiMap's build throws if two keys share a value.
     */
    private static final BiMap<Layer, RadarLayer> LAYER_TO_RADARLAYER_MAP =
            ImmutableBiMap.<Layer, RadarLayer>builder()
                    .put(Layer.RADAR, RadarLayer.RADAR)
                    .put(Layer.CLOUDS, RadarLayer.CLOUDS)
                    .put(Layer.FEELS_LIKE, RadarLayer.FEELS_LIKE)
                    .put(Layer.PRECIP, RadarLayer.PRECIP_24HR)
                    .put(Layer.SATELLITE, RadarLayer.SAT)
                    .put(Layer.SNOW, RadarLayer.SNOW_24HR)
                    .put(Layer.TEMPERATURE, RadarLayer.TEMP)
                    .put(Layer.WIND, RadarLayer.WINDSPEED)
                    .put(Layer.UV, RadarLayer.UV)
                    .put(Layer.DEWPOINT, RadarLayer.DEWPOINT)
                    .build();
    private final WeatherRadarInteractor radarInteractor;
    private final RadarSettings radarSettings;
    /**
     * Starts as a reference to null, so view.get() returns null before attachView and after
     * detachView.
     */
    private WeakReference<View> view = new WeakReference<>(null);
    /**
     * Stays null until a view-backed setActiveLayer runs, and is RADAR for both the plain and the
     * animated radar choice.
     */
    private RadarLayer activeLayer;
    /**
     * Null until the first mapPositionChanged call; the animated radar branch dereferences it.
     */
    private WeatherOverlayBounds currentBounds;
    private WeatherContentChannel channel;

    public WeatherRadarPresenter(WeatherContentChannel channel, WeatherRadarInteractor radarInteractor, RadarSettings radarSettings) {
        this.radarInteractor = radarInteractor;
        this.channel = channel;
        this.radarSettings = radarSettings;
    }

    public void attachView(View v) {
        Preconditions.checkNotNull(v, "Attempted to create presenter for null activity");
        this.view = new WeakReference<>(v);
        // The view must be stored first, because the non-animated branch of setActiveLayer fetches
        // nothing unless view.get() returns a view.
        setActiveLayer(getPrimaryLayer());
        v.configureMap(radarSettings.getMapType(), radarSettings.getOpacity());
    }

    public void detachView() {
        view = new WeakReference<>(null);
    }

    public void changeChannel(WeatherContentChannel channel, Boolean forceUpdate) {
        Preconditions.checkNotNull(channel);
        // The channels are compared by reference, so an equal but distinct channel object still
        // counts as a change. forceUpdate is unboxed here and must not be null.
        if (forceUpdate || this.channel != channel) {
            this.channel = Preconditions.checkNotNull(channel);
            updateViewWithLocation();
        }
    }

    public void mapFinishedInitialization() {
        // Location is pushed first, then the saved layer is reapplied and the map restyled, much
        // as attachView does.
        updateViewWithLocation();
        final View v = view.get();
        if (v != null) {
            setActiveLayer(getPrimaryLayer());
            v.configureMap(radarSettings.getMapType(), radarSettings.getOpacity());
        }
    }

    public void changeLayerRequested() {
        // Yields null if activeLayer was never set, so the view then gets no preselected entry.
        final Layer selected = LAYER_TO_RADARLAYER_MAP.inverse().get(activeLayer);

        final View v = view.get();
        if (v != null) {
            // The list holds every constant in declaration order, ANIMATED_RADAR included.
            v.showLayersForSelection(ImmutableList.copyOf(Layer.values()), selected);
        }
    }

    public void setActiveLayer(Layer l) {

        // The animated branch does not write the primary layer code, so it is never saved as the
        // layer restored on the next attach.
        if (l.equals(Layer.ANIMATED_RADAR)) {
            activeLayer = RadarLayer.RADAR;
            // currentBounds must be non-null here, so mapPositionChanged has to run before this
            // branch.
            radarInteractor.fetchAnimatedRadarOverlayImage(
                    currentBounds.getMinLatitude(),
                    currentBounds.getMaxLatitude(),
                    currentBounds.getMinLongitude(),
                    currentBounds.getMaxLongitude(),
                    currentBounds.getViewportWidth(),
                    currentBounds.getViewportHeight(),
                    this);
            final View v = view.get();
            if (v != null) {
                v.showProgress();
                v.showPauseAnimatedRadarButton();
            }
        } else {
            // The name is saved even when no view is attached, so it is restored on the next
            // attachView.
            radarSettings.setPrimaryLayerCode(l.name());
            RadarLayer radarLayer = LAYER_TO_RADARLAYER_MAP.get(l);
            if (radarLayer != null) {
                final View v = view.get();
                if (v != null) {
                    v.hideProgress();
                    // activeLayer changes and the fetch starts only while a view is attached;
                    // without one, only the saved code changes.
                    activeLayer = radarLayer;
                    radarInteractor.fetchOverlaySequence(activeLayer, this);
                    if (radarLayer.equals(RadarLayer.RADAR)) {
                        v.showStartAnimatedRadarButton();
                    } else {
                        v.hideActionButton();
                    }
                }
            }
        }
    }

    public void openMapSettings() {
        final View v = view.get();
        if (v != null) {
            v.openMapSettings(radarSettings.getMapType(), radarSettings.getOpacity());
        }
    }

    public void updateMapType(MapType mapType) {
        radarSettings.setMapType(mapType);
        final View v = view.get();
        if (v != null) {
            v.configureMap(mapType, radarSettings.getOpacity());
        }
    }

    public void updateOpacity(@FloatRange(from = 0, to = 1) float opacity) {
        radarSettings.setOpacity(opacity);
        final View v = view.get();
        if (v != null) {
            v.configureMap(radarSettings.getMapType(), opacity);
        }
    }

    public void mapPositionChanged(WeatherOverlayBounds bounds) {
        currentBounds = bounds;
    }

    @Override
    public void overlaySequenceAvailable(RadarLayer radarLayer, WeatherTileOverlay radarSequence) {
        final View v = view.get();
        if (v != null) {
            // Maps the data layer back to the menu layer, so the overlay and legend match the
            // layer that was fetched.
            final Layer layer = LAYER_TO_RADARLAYER_MAP.inverse().get(radarLayer);
            v.setOverlay(layer, radarSequence, radarSettings.getOpacity());
            v.showLegend(layer);
        }
    }

    @Override
    public void overlayImageAvailable(WeatherImageOverlay weatherImageOverlay) {
        final View v = view.get();
        // The image is applied only while activeLayer is RADAR, so an image that arrives after
        // another layer was chosen is dropped.
        if (v != null && RadarLayer.RADAR.equals(activeLayer)) {
            v.setOverlay(Layer.ANIMATED_RADAR, weatherImageOverlay, radarSettings.getOpacity());
            // The animated image shows the plain radar legend.
            v.showLegend(Layer.RADAR);
        }
    }

    @Override
    public void radarSequenceFailed(Throwable throwable) {
        final View v = view.get();
        if (v != null) {
            v.showError("Could not retrieve radar data");
        }
    }

    /**
     * Reads the saved enum name and falls back to the first declared Layer, RADAR, when none is
     * saved. For example, a stored "FOO" makes Layer.valueOf throw IllegalArgumentException, which
     * is caught, so RADAR is returned.
     */
    private Layer getPrimaryLayer() {
        Layer primaryLayer = null;
        String primaryLayerCode = radarSettings.getPrimaryLayerCode();

        if (primaryLayerCode != null) {
            try {
                primaryLayer = Layer.valueOf(primaryLayerCode);
            } catch (IllegalArgumentException e) {
                primaryLayer = null;
            }
        }
        // todo: Move this into RadarSettings?
        if (primaryLayer == null) {
            primaryLayer = Layer.values()[0];
        }
        return primaryLayer;
    }

    private void updateViewWithLocation() {
        final View v = view.get();
        if (v != null) {
            v.setLocation(channel.getLatitude(), channel.getLongitude());
        }
    }

    /**
     * Declaration order matters: the first constant is the default layer, and the selection list
     * shows the constants in this order.
     */
    public enum Layer {
        RADAR,
        CLOUDS,
        FEELS_LIKE,
        PRECIP,
        SATELLITE,
        SNOW,
        TEMPERATURE,
        WIND,
        UV,
        DEWPOINT,
        ANIMATED_RADAR
    }

    public interface View {
        void setLocation(Double latitude, Double longitude);

        void showError(String message);

        void setOverlay(Layer layer, WeatherImageOverlay weatherImageOverlay, float opacity);

        void setOverlay(Layer layer, WeatherTileOverlay weatherTileOverlay, float opacity);

        void showLayersForSelection(List<WeatherRadarPresenter.Layer> visibleValues, WeatherRadarPresenter.Layer selected);

        void showPauseAnimatedRadarButton();

        void showStartAnimatedRadarButton();

        void showLegend(Layer layer);

        void hideProgress();

        void hideError();

        void showProgress();

        void hideActionButton();

        void openMapSettings(MapType mapType, float opacity);

        void configureMap(MapType type, float opacity);
    }
}
