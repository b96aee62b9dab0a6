/*
 * Builds a weather-service request path from coordinates or from a name, fetches it through the
 * shared network, and emits each channel of the answer one at a time. Both lookups build one path
 * of the form v1/channels/{kind}/{file} under the service url. They share one decoding step, so a
 * reply with no channels list completes empty instead of failing.
 */
package com.obdaro.mlndata.channels.weather;

import com.obdaro.mlndata.channels.lookups.ChannelGeoLookup;
import com.obdaro.mlndata.channels.lookups.ChannelNameLookup;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.gson.annotations.Expose;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import rx.Observable;
import rx.functions.Func1;

/**
 * Looks weather channels up at the weather service: GET {service}/v1/channels/geo/{lat},{lon}.json
 * (coordinates to one decimal) and GET {service}/v1/channels/search/{name}.json, each answering
 * {"channels": [channel, ...]}.
 */
public class WeatherChannelDiscovery implements ChannelGeoLookup<WeatherContentChannel>, ChannelNameLookup<WeatherContentChannel> {
	/**
	 * Turns the decoded list into single emissions. A missing list becomes an empty stream.
	 */
	private static final Func1<ChannelList, Observable<WeatherContentChannel>> TO_CHANNELS = new Func1<ChannelList, Observable<WeatherContentChannel>>() {
		@Override
		public Observable<WeatherContentChannel> call(ChannelList list) {
			return Observable.from(list.channels != null ? list.channels : Collections.<WeatherContentChannel>emptyList());
		}
	};

	private final OkNetwork network;
	private final HttpUrl serviceUrl;

	public WeatherChannelDiscovery(OkNetwork network, String serviceUrl) {
		this.network = network;
		// HttpUrl.get throws IllegalArgumentException for text that is not an http or https url,
		// so a bad service url fails at construction.
		this.serviceUrl = HttpUrl.get(serviceUrl);
	}

	@Override
	public Observable<WeatherContentChannel> lookupChannelByGeo(double latitude, double longitude) {
		// Locale.US keeps the decimal separator a dot. For example, 40.7128 and -74.006 give
		// "40.7,-74.0.json".
		return lookup("geo", String.format(Locale.US, "%.1f,%.1f.json", latitude, longitude));
	}

	/**
	 * The name is matched without regard to case.
	 */
	@Override
	public Observable<WeatherContentChannel> lookupChannelByName(String name) {
		// For example, "  Boston " becomes "boston.json".
		return lookup("search", name.trim().toLowerCase(Locale.US) + ".json");
	}

	private Observable<WeatherContentChannel> lookup(String kind, String file) {
		// addPathSegment encodes the file as a single segment, so a slash or space in a name is
		// escaped and does not split the path.
		final HttpUrl url = serviceUrl.newBuilder().addPathSegments("v1/channels").addPathSegment(kind).addPathSegment(file).build();
		return network.getUrl(url.toString())
				.compose(OkUtil.responseAsType(ChannelList.class))
				.flatMap(TO_CHANNELS);
	}

	private static class ChannelList {
		@Expose
		List<WeatherContentChannel> channels;
	}
}
