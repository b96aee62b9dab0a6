/*
 * Loads weather radar overlays in two forms and reports them to a Receiver on the Android main
 * thread. fetchOverlaySequence turns a RadarService sequence for a RadarLayer into a tile overlay
 * and keeps recent results in a small in-memory cache. fetchAnimatedRadarOverlayImage downloads
 * one animated GIF for a latitude/longitude box and wraps its bytes in an image overlay. Each kind
 * of fetch holds its own subscription, and starting a new fetch of that kind cancels the one still
 * running, so only the latest request of each kind reaches its receiver. Failures of both kinds go
 * to radarSequenceFailed.
 */
package com.obdaro.android.mln.app.interactor;

import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.ui.radar.layers.WeatherImageOverlay;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherOverlayUtils;
import com.obdaro.android.mln.app.ui.radar.layers.WeatherTileOverlay;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.weather.radar.RadarLayer;
import com.obdaro.mlndata.weather.radar.RadarLayerSequence;
import com.obdaro.mlndata.weather.radar.RadarService;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Response;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public interface WeatherRadarInteractor {

  /**
   * A layer fetched within the last three minutes is served from the cache without calling
   * RadarService, and an unfinished earlier sequence fetch is cancelled first.
   */
  void fetchOverlaySequence(RadarLayer layer, Receiver receiver);

  /**
   * Fetches a single animated GIF image for the specified coordinates
   *
   * @param south    South latitude boundary
   * @param north    North latitude boundary
   * @param west     West longitude boundary
   * @param east     East longitude boundary
   * @param receiver WeatherRadarInteractor.Receiver to receive the image
   */
  void fetchAnimatedRadarOverlayImage(double south, double north, double west, double east, int width, int height, Receiver receiver);

  /**
   * Impl calls these on the Android main thread, and radarSequenceFailed reports errors from both
   * fetch kinds.
   */
  interface Receiver {
    void overlayImageAvailable(WeatherImageOverlay overlay);

    void overlaySequenceAvailable(RadarLayer layer, WeatherTileOverlay overlay);

    void radarSequenceFailed(Throwable e);
  }

  class Impl implements WeatherRadarInteractor {
    /**
     * Fixed query parameters shared by every GIF request. getUrlForRegion copies this URL through
     * newBuilder and appends the box and size, so the constant itself never changes. Encoded
     * parameters are added as written, without escaping.
     */
    private static final HttpUrl BASE_URL = HttpUrl.parse("http://radblast-aws.wunderground.com/cgi-bin/radar/WUNIDS_composite")
                                                   .newBuilder()
                                                   .addEncodedQueryParameter("rainsnow", "1")
                                                   .addEncodedQueryParameter("smooth", "1")
                                                   .addEncodedQueryParameter("frame", "0")
                                                   .addEncodedQueryParameter("num", "10")
                                                   .addEncodedQueryParameter("alpha", "1")
                                                   .addEncodedQueryParameter("delay", "10")
                                                   .addEncodedQueryParameter("cors", "1")
                                                   .addEncodedQueryParameter("theext", ".gif")
                                                   .addEncodedQueryParameter("nodebug", "0")
                                                   .addEncodedQueryParameter("png", "0")
                                                   .addEncodedQueryParameter("min", "1")
                                                   .addEncodedQueryParameter("noclutter", "0")
                                                   .addEncodedQueryParameter("radar_bitmap", "1")
                                                   .addEncodedQueryParameter("noclutter_mask", "1")
                                                   .addEncodedQueryParameter("brand", "wundermap")
                                                   .addEncodedQueryParameter("reproj.automerc", "1")
                                                   .build();

    private RadarService radarService;

    private OkNetwork network;

    /**
     * Holds at most five layers, each dropped three minutes after it was stored, so switching back
     * to a recent layer skips the network while an older sequence is fetched again.
     */
    private Cache<RadarLayer, WeatherTileOverlay> overlayCache;

    /**
     * The two subscriptions are kept apart so a sequence fetch and a GIF fetch can run at the same
     * time; each is cancelled only by a new request of its own kind.
     */
    private Subscription overlayFetchSubscription;

    private Subscription animatedOverlaySubscription;

    public Impl(final RadarService radarService, final OkNetwork network) {
      this.radarService = radarService;
      this.network = network;
      overlayCache = CacheBuilder.newBuilder()
                                 .maximumSize(5)
                                 .expireAfterWrite(3, TimeUnit.MINUTES)
                                 .build();
    }

    @Override
    public void fetchOverlaySequence(final RadarLayer layer, final Receiver receiver) {
      // The isUnsubscribed check skips subscriptions that have already completed or been
      // cancelled.
      if (overlayFetchSubscription != null && !overlayFetchSubscription.isUnsubscribed()) {
        overlayFetchSubscription.unsubscribe();
      }

      final Observable<WeatherTileOverlay> fetchObservable;
      final WeatherTileOverlay cachedOverlay = overlayCache.getIfPresent(layer);

      if (cachedOverlay != null) {
        Timber.d("Using cached sequence for layer: %s", layer.name());
        // Emits the cached overlay as soon as it is subscribed, but delivery still goes through
        // the main-thread hop below.
        fetchObservable = Observable.just(cachedOverlay);
      } else {
        Timber.d("Fetching sequence for layer: %s", layer.name());
        fetchObservable = radarService.getRadarSequence(layer)
                                      .map(new Func1<RadarLayerSequence, WeatherTileOverlay>() {
                                        @Override
                                        public WeatherTileOverlay call(final RadarLayerSequence sequence) {
                                          // Only one step of the sequence becomes the overlay;
                                          // getPrimaryStepFromSequence decides which.
                                          return WeatherOverlayUtils.convertStepToOverlay(getPrimaryStepFromSequence(sequence, layer));
                                        }
                                      })
                                      .doOnNext(new Action1<WeatherTileOverlay>() {
                                        @Override
                                        public void call(final WeatherTileOverlay overlay) {
                                          // The overlay is stored before it reaches the receiver
                                          // and only when the map succeeded, so a failed fetch
                                          // leaves the cache unchanged.
                                          overlayCache.put(layer, overlay);
                                        }
                                      });
      }

      // The field is replaced even on a cache hit, so a later call can still cancel this delivery
      // if it has not yet reached the main thread.
      overlayFetchSubscription = fetchObservable
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Action1<WeatherTileOverlay>() {
            @Override
            public void call(final WeatherTileOverlay weatherTileOverlay) {
              receiver.overlaySequenceAvailable(layer, weatherTileOverlay);
            }
          }, new Action1<Throwable>() {
            @Override
            public void call(final Throwable throwable) {
              receiver.radarSequenceFailed(throwable);
            }
          });
    }

    /**
     * Forecast layers use the first step and all other layers use the last. For steps [a, b, c], a
     * forecast layer yields a and any other layer yields c, while an empty list yields null.
     */
    @Nullable
    private RadarLayerSequence.RadarLayerStep getPrimaryStepFromSequence(final RadarLayerSequence sequence,
                                                                         final RadarLayer layer) {

      final List<RadarLayerSequence.RadarLayerStep> steps = sequence.getSteps();
      return !steps.isEmpty() ? layer.isForecast() ? steps.get(0) : Iterables.getLast(steps) : null;
    }

    @Override
    public void fetchAnimatedRadarOverlayImage(final double south, final double north, final double west, final double east, int width, int height, final Receiver receiver) {
      if (animatedOverlaySubscription != null && !animatedOverlaySubscription.isUnsubscribed()) {
        animatedOverlaySubscription.unsubscribe();
      }

      HttpUrl urlForRegion = getUrlForRegion(south,
                                             north,
                                             west,
                                             east,
                                             width,
                                             height
      );

      Timber.d("GIF Radar image request: %s", urlForRegion.toString());

      // The request runs on the io scheduler, and the body is read and converted there. Only the
      // finished overlay crosses to the main thread.
      animatedOverlaySubscription = network.getUrl(urlForRegion.toString())
                                           .subscribeOn(Schedulers.io())
                                           .map(new Func1<Response, WeatherImageOverlay>() {
                                             @Override
                                             public WeatherImageOverlay call(final Response response) {
                                               try {
                                                 // Reads the whole body into memory before building
                                                 // the overlay, then closes the body so its
                                                 // connection is released.
                                                 byte[] fileBytes = response.body()
                                                                            .source()
                                                                            .readByteArray();
                                                 WeatherImageOverlay overlay = new WeatherImageOverlay(fileBytes);
                                                 response.body().close();
                                                 return overlay;
                                               } catch (IOException e) {
                                                 Timber.d(e, "Error converting request to animaged gif");
                                                 // Exceptions.propagate wraps the IOException in an
                                                 // unchecked exception so it can leave map. It then
                                                 // reaches the error action below and is passed on to
                                                 // radarSequenceFailed.
                                                 throw Exceptions.propagate(e);
                                               }
                                             }
                                           })
                                           .observeOn(AndroidSchedulers.mainThread())
                                           .subscribe(new Action1<WeatherImageOverlay>() {
                                             @Override
                                             public void call(final WeatherImageOverlay overlay) {
                                               receiver.overlayImageAvailable(overlay);
                                               Timber.d("GIF Radar image request finished");
                                             }
                                           }, new Action1<Throwable>() {
                                             @Override
                                             public void call(final Throwable throwable) {
                                               Timber.e(throwable, "Failure retrieving gif");
                                               receiver.radarSequenceFailed(throwable);
                                             }
                                           });
    }

    /**
     * Maps the box onto the query: north to maxlat, east to maxlon, south to minlat, west to
     * minlon. For south 40.5, north 41.0 and width 512, the query gains minlat=40.5, maxlat=41.0
     * and width=512, as printed by Double.toString and Integer.toString.
     */
    private static HttpUrl getUrlForRegion(double south, double north, double west, double east, int width, int height) {
      return BASE_URL.newBuilder()
                     .addEncodedQueryParameter("maxlat", Double.toString(north))
                     .addEncodedQueryParameter("maxlon", Double.toString(east))
                     .addEncodedQueryParameter("minlat", Double.toString(south))
                     .addEncodedQueryParameter("minlon", Double.toString(west))
                     .addEncodedQueryParameter("width", Integer.toString(width))
                     .addEncodedQueryParameter("height", Integer.toString(height))
                     .build();
    }
  }
}
