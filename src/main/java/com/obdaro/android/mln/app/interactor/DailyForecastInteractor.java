/*
 * Fetches a channel's daily forecast through WeatherService and hands the single result, or its
 * error, to a Receiver on the Android main thread. Impl keeps one subscription at a time: each
 * getForecast call unsubscribes the previous request, and cancel stops the current one. The
 * receiver travels as the key of a KeyedSingleSubscriber and comes back to onSuccess or onError,
 * which forward it to the matching Receiver method.
 */
package com.obdaro.android.mln.app.interactor;

import com.obdaro.android.tools.rx.KeyedSingleSubscriber;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.obdaro.mlndata.weather.service.data.v1.DailyForecastData;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public interface DailyForecastInteractor {

  void getForecast(String channelId,
                   DailyForecastInteractor.Receiver receiver);

  void cancel();

  interface Receiver {
    void onForecast(DailyForecastData data);

    void onForecastError(Throwable e);
  }

  class Impl implements DailyForecastInteractor, KeyedSingleSubscriber.Receiver<Receiver, DailyForecastData> {
    private final WeatherService service;
    private Subscription forecastSubscription;

    public Impl(final WeatherService service) {
      this.service = service;
    }

    @Override
    public void getForecast(final String channelId,
                            final DailyForecastInteractor.Receiver receiver) {
      // Dropping the earlier subscription means a receiver from an older call gets no result once
      // a newer request starts.
      if (forecastSubscription != null) {
        forecastSubscription.unsubscribe();
      }

      forecastSubscription = service.getDailyForecast(channelId)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .toSingle()
                                    .subscribe(KeyedSingleSubscriber.create(this, receiver));
    }

    @Override
    public void cancel() {
      if (forecastSubscription != null) {
        forecastSubscription.unsubscribe();
      }
    }

    @Override
    public void onSuccess(final Receiver key, final DailyForecastData value) {
      key.onForecast(value);
    }

    @Override
    public void onError(final Receiver key, final Throwable error) {
      key.onForecastError(error);
    }
  }

}
