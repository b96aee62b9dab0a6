/*
 * Chooses which forecast web page a weakly held View should show and gives it either the URL or an
 * error message. The channel is either the one set through setChannelId, which also turns the
 * page's selector off, or, when none is set, one resolved from the current weather state with the
 * selector on. Attaching a view or changing the channel recomputes the URL right away.
 */
package com.obdaro.android.mln.app.presenter;

import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.weather.WeatherUtils;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.lang.ref.WeakReference;

public class WeatherForecastPresenter {
  private final CurrentWeatherState state;
  private final WeatherService weatherService;
  private WeakReference<View> viewRef = new WeakReference<>(null);
  private Optional<String> channelId = Optional.absent();
  private boolean enableSelector;

  public WeatherForecastPresenter(final CurrentWeatherState currentWeatherInfo,
                                  final WeatherService weatherService) {
    state = currentWeatherInfo;
    this.weatherService = weatherService;
    enableSelector = true;
  }

  public void attachView(final View view) {
    Preconditions.checkNotNull(view,
                               "Attempted to create presenter for null activity");

    viewRef = new WeakReference<>(view);
    updateViewUrl();
  }

  public void detachView() {
    viewRef = new WeakReference<>(null);
  }

  public void setChannelId(final String channelId) {
    // A null id and an empty id both clear the fixed channel and turn the selector back on.
    if (!Strings.isNullOrEmpty(channelId)) {
      this.channelId = Optional.of(channelId);
      enableSelector = false;
    } else {
      this.channelId = Optional.absent();
      enableSelector = true;
    }
    updateViewUrl();
  }

  private void updateViewUrl() {
    final String useId = channelId.isPresent() ? channelId.get()
                                               : WeatherUtils.resolveWeatherChannelId(state);
    // The state's temperature unit also goes into the URL. The URL is computed even when no view
    // is attached, and in that case it is dropped.
    final String forecastUrl = weatherService.getForecastWebpageUrlForChannelId(useId,
                                                                                state.getTemperatureUnit(),
                                                                                enableSelector);
    final View view = viewRef.get();
    if (view != null) {
      // A null or empty URL becomes an error message that names the channel id used.
      if (Strings.isNullOrEmpty(forecastUrl)) {
        view.showError("Could not find displayable forecast for channel: " + useId);
      } else {
        view.displayForecastForUrl(forecastUrl);
      }
    }
  }

  public interface View {
    void displayForecastForUrl(final String forecastUrl);

    void showError(final String errorMessage);
  }
}
