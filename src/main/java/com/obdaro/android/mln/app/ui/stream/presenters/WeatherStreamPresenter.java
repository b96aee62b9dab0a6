/*
 * Drives a stream weather widget: it picks a weather channel and units, fetches a daily forecast
 * through a DailyForecastInteractor, turns it into WeatherWidgetData and moves a weakly held
 * WeatherView between loading, error and showing states. The WeatherStreamData acts as shared
 * storage for the saved channel and the last forecast. A presenter built from a saved forecast
 * therefore shows weather without making a request. attachView reuses the displayed weather only
 * when the saved channel and units still match the current target; otherwise requestWeather saves
 * the channel, clears the stored forecast and asks for a new one. onForecast checks that the
 * result belongs to the saved channel before setWeather builds the display data.
 */
package com.obdaro.android.mln.app.ui.stream.presenters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.interactor.DailyForecastInteractor;
import com.obdaro.android.mln.app.ui.stream.data.WeatherStreamData;
import com.obdaro.android.mln.weather.WeatherUtils;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.obdaro.mlndata.weather.service.data.v1.DailyForecastData;
import com.obdaro.mlndata.weather.service.data.v1.ForecastTimeSpan;
import com.obdaro.mlndata.weather.service.data.v1.Temperature;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.ixrotor.android.mln.streams.adapter.ListPresenter;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

import timber.log.Timber;

public class WeatherStreamPresenter
    implements ListPresenter<WeatherStreamPresenter.WeatherView>, DailyForecastInteractor.Receiver {

  private final WeatherStreamData weatherData;
  private final ChannelManager<WeatherContentChannel> weatherManager;
  private final DailyForecastInteractor forecastInteractor;
  private final CurrentWeatherState weatherState;

  /**
   * Built from the last forecast. Null while a request is pending or before any forecast has
   * arrived.
   */
  private @Nullable WeatherWidgetData displayableWeather;
  /**
   * Remembered so the loading animation can follow visibility even when loading starts later.
   */
  private boolean isVisible;
  /**
   * Null until the first show method runs; only LOADING is checked, by setVisible.
   */
  private State viewState;
  private WeakReference<WeatherView> viewRef;

  private enum State {LOADING, ERROR, SHOWING_WEATHER}

  public interface WeatherView {

    void setWeatherLocation(@Nullable String location);

    void setWeatherData(@Nullable WeatherWidgetData data);

    void setHasCurrentWeather(boolean hasCurrentWeather);

    void animateLoading(boolean animate);

    void hideLoading();

    void showLoading(boolean showError);

    void launchWeatherChooser();

    void launchCurrentWeather(MlnUri currentWeatherUri);
  }

  private WeatherStreamPresenter(WeatherStreamData weatherData,
                                 CurrentWeatherState weatherState,
                                 ChannelManager<WeatherContentChannel> weatherManager,
                                 DailyForecastInteractor forecastInteractor) {
    this.viewRef = new WeakReference<>(null);
    this.weatherData = weatherData;
    this.weatherManager = weatherManager;
    this.weatherState = weatherState;
    this.forecastInteractor = forecastInteractor;
    // There are three start paths: show the saved forecast, request weather for the target
    // channel, or just enter the loading state.
    final DailyForecastData savedForecast = weatherData.getSavedForecastData();
    if (savedForecast != null) {
      // setWeather requires the saved channel to match the forecast location and throws
      // IllegalStateException otherwise.
      setWeather(savedForecast);
    } else {
      if (weatherData.targetChannelId != null) {
        final ChannelManager.UserSubscription<WeatherContentChannel> subscription = this.weatherManager.getSubscription(
            weatherData.targetChannelId
        );
        if (subscription != null) {
          requestWeather(subscription.channel);
        } else {
          // No view is attached during construction, so the following showLoading only records the
          // LOADING state, and no request is made here.
          Timber.e(
              "Creating WeatherStreamPresenter with channel:%s that is unknown by the manager",
              weatherData.targetChannelId
          );
          showLoading();
        }
      } else {
        showLoading();
      }
    }
  }

  @Override public Class<WeatherView> getViewType() {
    return WeatherView.class;
  }

  // While loading, starts or stops the loading animation to match the visibility.
  public void setVisible(boolean isVisible) {
    this.isVisible = isVisible;
    if (State.LOADING.equals(viewState)) {
      final WeatherView view = viewRef.get();
      if (view != null) view.animateLoading(isVisible);
    }
  }

  public void changeLocation() {
    final WeatherView view = viewRef.get();
    if (view != null)
      view.launchWeatherChooser();
  }

  public void launchWeatherView() {
    final WeatherView view = viewRef.get();
    if (weatherData.weatherUri != null && view != null) {
      view.launchCurrentWeather(weatherData.weatherUri);
    }
  }

  @Override public void attachView(@NonNull WeatherView view) {
    this.viewRef = new WeakReference<>(view);
    final WeatherService.Units units = getTargetUnits();
    final WeatherContentChannel channel = getTargetChannel();
    final WeatherContentChannel currentChannel = weatherData.getSavedChannel();
    // Cached weather is reused only if it exists, was built for the same channel id as the current
    // target, and used the same units. A change of location or units forces a new request.
    if (
        displayableWeather != null
            && currentChannel != null
            && currentChannel.getId().equals(channel.getId())
            && units.equals(displayableWeather.getUnits())
    ) {
      showWeather(displayableWeather);
    } else {
      requestWeather(channel);
    }
    // The location label comes from the saved channel name, not from the forecast.
    showLocation(weatherData.getSavedChannel().getName());
    view.setHasCurrentWeather(weatherData.weatherUri != null);
  }

  @Override public void detach() {
    this.viewRef = new WeakReference<>(null);
    forecastInteractor.cancel();
  }

  private void showLocation(@NonNull String locationName) {
    // Long names are cut at the first comma: "Springfield, IL" (15 characters) becomes
    // "Springfield", while "Rome, IT" (8 characters) is kept whole.
    if (locationName.length() > 10 && locationName.contains(",")) {
      locationName = locationName.split(",")[0];
    }
    final WeatherView view = viewRef.get();
    if (view != null) view.setWeatherLocation(locationName);
  }

  private void showLoading() {
    // The state is recorded even with no view attached, so a later setVisible still knows whether
    // loading is shown.
    viewState = State.LOADING;
    final WeatherView view = viewRef.get();
    if (view != null) {
      view.setWeatherData(null);
      view.showLoading(false);
      view.animateLoading(isVisible);
    }
  }

  private void showWeather(WeatherWidgetData weather) {
    viewState = State.SHOWING_WEATHER;
    final WeatherView view = viewRef.get();
    if (view != null) {
      view.hideLoading();
      view.animateLoading(false);
      view.setWeatherData(weather);
    }
  }

  private void showError() {
    viewState = State.ERROR;
    final WeatherView view = viewRef.get();
    if (view != null) {
      view.animateLoading(false);
      view.setWeatherData(null);
      view.showLoading(true);
    }
  }

  private WeatherService.Units getTargetUnits() {
    // Units set on the stream data win over the user's global temperature unit.
    return weatherData.targetUnits == null
        ? weatherState.getTemperatureUnit()
        : weatherData.targetUnits;
  }

  private WeatherContentChannel getTargetChannel() {
    final ChannelManager.UserSubscription<WeatherContentChannel> subscription = weatherManager.getSubscription(
        weatherData.targetChannelId
    );
    // Falls back to WeatherUtils.resolveWeatherContentChannel when no channel id is set or the
    // manager has no subscription for it.
    return weatherData.targetChannelId == null || subscription == null
        ? WeatherUtils.resolveWeatherContentChannel(weatherState, weatherManager)
        : subscription.channel;
  }

  private void requestWeather(WeatherContentChannel channel) {
    // The channel is saved before the request, because onForecast and setWeather check the
    // returned location against it. The stored forecast and displayableWeather are cleared so
    // stale weather is not reused.
    weatherData.saveChannel(channel);
    weatherData.saveForecastData(null);
    displayableWeather = null;
    forecastInteractor.getForecast(channel.getId(), this);
    showLoading();
  }

  private void setWeather(DailyForecastData forecast) {
    final WeatherContentChannel savedChannel = weatherData.getSavedChannel();
    Preconditions.checkState(
        savedChannel != null && savedChannel.getId().equals(forecast.getLocation().getId())
    );
    weatherData.saveForecastData(forecast);
    // Same units rule as getTargetUnits.
    final WeatherService.Units units =
        weatherData.targetUnits != null ? weatherData.targetUnits : weatherState.getTemperatureUnit();
    displayableWeather = new WeatherWidgetData(
        forecast.getLocation().getName(),
        units,
        parseConditions(forecast, units),
        parseDailyForecasts(forecast, units)
    );
    showWeather(displayableWeather);
  }

  @Override public void onForecast(DailyForecastData forecast) {
    final String forecastLocation = forecast.getLocation().getId();
    final WeatherContentChannel savedChannel = weatherData.getSavedChannel();
    // Throws with a message when a forecast arrives for a channel other than the saved one;
    // setWeather repeats the check.
    Preconditions.checkState(
        savedChannel != null && forecastLocation.equals(savedChannel.getId()),
        "Forecast returned for something other than the current channel"
    );
    setWeather(forecast);
  }

  @Override public void onForecastError(Throwable e) {
    // The error itself is not used; the view just shows the error form of the loading state.
    showError();
  }

  /**
   * The current temperature comes from the forecast's own temperature, and high and low come from
   * the first daily span. Each stays absent when there is no span or the span lacks that value.
   * intValue drops the fraction, so 21.7 becomes 21.
   */
  private WeatherWidgetData.Conditions parseConditions(
      DailyForecastData forecast,
      WeatherService.Units units
      ) {
    final Temperature temperature = forecast.getTemperature();
    final String conditions = forecast.getConditions().getLabel();

    Optional<Integer> high = Optional.absent();
    Optional<Integer> low = Optional.absent();
    ForecastTimeSpan todaysForecast = Iterables.getFirst(forecast.getDailyForecasts(), null);
    if (todaysForecast != null) {
      if (todaysForecast.getHighTemperature() != null) {
        high = Optional.of(todaysForecast.getHighTemperature().tempForUnit(units).intValue());
      }
      if (todaysForecast.getLowTemperature() != null) {
        low = Optional.of(todaysForecast.getLowTemperature().tempForUnit(units).intValue());
      }
    }
    return new WeatherWidgetData.Conditions(
        forecast.getConditions().getIcon().getUrl(),
        conditions,
        (temperature.tempForUnit(units)).intValue(),
        high,
        low
    );
  }

  /**
   * Produces one entry per daily span, in order. The day label is Joda's short day text,
   * uppercased with Locale.US, for example "MON". The temperature is the high when present,
   * otherwise the low.
   */
  private List<WeatherWidgetData.Forecast> parseDailyForecasts(
      DailyForecastData forecast,
      WeatherService.Units units
      ) {
    ImmutableList.Builder<WeatherWidgetData.Forecast> builder = ImmutableList.builder();
    for (ForecastTimeSpan next : forecast.getDailyForecasts()) {
      final DateTime forecastDateTime =
          DateTime.parse(next.getTimestamp().getTimestampInLocalTimezone());
      final String dayOfWeek = forecastDateTime.dayOfWeek().getAsShortText().toUpperCase(
          Locale.US
      );
      final String iconUrl = next.getConditions().getIcon().getUrl();
      final Temperature temperature = next.getHighTemperature() != null
          ? next.getHighTemperature()
          : next.getLowTemperature();
      int temp = temperature.tempForUnit(units).intValue();
      builder.add(new WeatherWidgetData.Forecast(dayOfWeek, temp, iconUrl));
    }
    return builder.build();
  }

  public static class Factory implements
      StreamAdapter.PresenterFactory<WeatherStreamData, WeatherView, WeatherStreamPresenter> {

    private final WeatherModule module;
    private final ChannelManager.Mutable<WeatherContentChannel> weatherManager;

    public Factory(
        WeatherModule module,
        ChannelManager.Mutable<WeatherContentChannel> weatherManager
        ) {
      this.module = module;
      this.weatherManager = weatherManager;
    }

    @NonNull @Override public WeatherStreamPresenter createPresenter(
        @NonNull WeatherStreamData streamData
        ) {
      // Each presenter gets the module's shared state and weather manager plus its own interactor
      // over the module's service.
      return new WeatherStreamPresenter(
          streamData,
          module.getState(),
          weatherManager,
          new DailyForecastInteractor.Impl(module.getService())
      );
    }

    @Override public boolean canCreate(@NonNull WeatherStreamData streamData) {
      return true;
    }
  }

}
