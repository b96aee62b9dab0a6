/*
 * Holds a geographic box (minimum and maximum latitude and longitude) together with the pixel
 * height and width of the viewport it is drawn into. Instances are made only through the nested
 * Builder, and there are no setters, so the values are fixed once built. The Builder stores values
 * exactly as given and does not check them, so any field that is never set stays 0.
 */
package com.obdaro.android.mln.app.ui.radar.layers;

public class WeatherOverlayBounds {

  private double minLatitude;
  private double minLongitude;
  private double maxLatitude;
  private double maxLongitude;
  private int viewportHeight;
  private int viewportWidth;

  /**
   * Copies every value out of the builder, so later changes to that builder do not affect this
   * object.
   */
  private WeatherOverlayBounds(final Builder builder) {

    this.minLatitude = builder.minLatitude;
    this.minLongitude = builder.minLongitude;
    this.maxLatitude = builder.maxLatitude;
    this.maxLongitude = builder.maxLongitude;
    this.viewportHeight = builder.viewportHeight;
    this.viewportWidth = builder.viewportWidth;
  }

  public static Builder builder() {

    return new Builder();
  }

  public double getMinLatitude() {

    return minLatitude;
  }

  public double getMinLongitude() {

    return minLongitude;
  }

  public double getMaxLatitude() {

    return maxLatitude;
  }

  public double getMaxLongitude() {

    return maxLongitude;
  }

  public int getViewportHeight() {

    return viewportHeight;
  }

  public int getViewportWidth() {

    return viewportWidth;
  }

  /**
   * Each setter returns the same builder so calls can be chained. The builder can be reused, and
   * each build() call takes a snapshot of its current values.
   */
  public static final class Builder {

    private double minLatitude;
    private double minLongitude;
    private double maxLatitude;
    private double maxLongitude;
    private int viewportHeight;
    private int viewportWidth;

    public Builder minLatitude(double minLatitude) {

      this.minLatitude = minLatitude;
      return this;
    }

    public Builder minLongitude(double minLongitude) {

      this.minLongitude = minLongitude;
      return this;
    }

    public Builder maxLatitude(double maxLatitude) {

      this.maxLatitude = maxLatitude;
      return this;
    }

    public Builder maxLongitude(double maxLongitude) {

      this.maxLongitude = maxLongitude;
      return this;
    }

    public Builder viewportHeight(int viewportHeight) {

      this.viewportHeight = viewportHeight;
      return this;
    }

    public Builder viewportWidth(int viewportWidth) {

      this.viewportWidth = viewportWidth;
      return this;
    }

    public WeatherOverlayBounds build() {

      return new WeatherOverlayBounds(this);
    }
  }
}
