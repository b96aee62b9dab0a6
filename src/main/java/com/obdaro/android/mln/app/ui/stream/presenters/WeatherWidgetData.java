/*
 * An immutable value object holding what the weather widget shows: location name, units, current
 * conditions and per-day forecasts. Conditions carries the current temperature with optional high
 * and low, which stay absent when the forecast had none. Forecast is one day's label, temperature
 * and icon. The presenter compares the stored units to decide whether this data can be reused.
 */
package com.obdaro.android.mln.app.ui.stream.presenters;

import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class WeatherWidgetData {

  public static class Conditions {

    public final String iconUrl;
    public final String condition;
    public final int temperature;
    /**
     * Absent rather than null when the first forecast day has no high temperature.
     */
    public final Optional<Integer> high;
    public final Optional<Integer> low;

    public Conditions(
        String iconUrl,
        String condition,
        int temperature,
        Optional<Integer> high,
        Optional<Integer> low
        ) {
      this.iconUrl = iconUrl;
      this.condition = condition;
      this.temperature = temperature;
      this.high = high;
      this.low = low;
    }
  }

  public static class Forecast {

    public final String dayOfWeek;
    public final int temperature;
    public final String iconUrl;

    public Forecast(String dayOfWeek, int temperature, String iconUrl) {
      this.dayOfWeek = dayOfWeek;
      this.temperature = temperature;
      this.iconUrl = iconUrl;
    }
  }

  private final String location;
  private final WeatherService.Units units;
  private final Conditions conditions;
  private final List<Forecast> forecasts;

  public WeatherWidgetData(
      String location,
      WeatherService.Units units,
      Conditions conditions,
      List<Forecast> forecasts) {
    this.location = location;
    this.units = units;
    this.conditions = conditions;
    // The copy is immutable, so later changes to the caller's list do not show through, and it
    // rejects null elements.
    this.forecasts = ImmutableList.copyOf(forecasts);
  }

  public Conditions getConditions() {
    return conditions;
  }

  public String getLocation() {
    return location;
  }

  public WeatherService.Units getUnits() {
    return units;
  }

  public List<Forecast> getForecasts() {
    return forecasts;
  }
}
