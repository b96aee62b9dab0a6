/*
 * Describes one weather tile layer: an id string, the base tile URL and the time it shows. It is
 * built through the Builder, whose private constructor means builder() is the only entry point.
 * Equality compares only the URL.
 */
package com.obdaro.android.mln.app.ui.radar.layers;

import okhttp3.HttpUrl;

import org.joda.time.DateTime;

public class WeatherTileOverlay {

    private String id;
    private HttpUrl url;
    private DateTime time;

    private WeatherTileOverlay(final Builder builder) {

        this.id = builder.id;
        // The builder keeps the URL in a field named step.
        this.url = builder.step;
        this.time = builder.time;
    }

    public static Builder builder() {

        return new Builder();
    }

    public String getId() {

        return id;
    }

    public HttpUrl getUrl() {

        return url;
    }

    public DateTime getTime() {

        return time;
    }

    @Override
    public boolean equals(Object obj) {
        // overlays are equal when they point at the same tile url
        return obj instanceof WeatherTileOverlay && ((WeatherTileOverlay) obj).url.equals(url);
    }

    public static final class Builder {

        private String id;
        private HttpUrl step;
        private DateTime time;

        private Builder() {
        }

        public Builder id(String id) {

            this.id = id;
            return this;
        }

        public Builder url(HttpUrl step) {

            this.step = step;
            return this;
        }

        public Builder time(DateTime time) {

            this.time = time;
            return this;
        }

        public WeatherTileOverlay build() {

            return new WeatherTileOverlay(this);
        }
    }
}
