/*
 * Reads weather data from the backend through WeatherService, WeatherChannelDiscovery and
 * WeatherDotComRadarService, each built on the rule's network, and checks parsed values, alert
 * filtering, channel lookup, radar tile URLs and how failures surface. Each call returns an
 * observable, and the test blocks on it for the data.
 */
package com.obdaro.mlndata.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.network.OkNetworkException;
import com.obdaro.mlndata.weather.radar.RadarLayer;
import com.obdaro.mlndata.weather.radar.RadarLayerSequence;
import com.obdaro.mlndata.weather.radar.WeatherDotComRadarService;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.obdaro.mlndata.weather.service.data.v1.Alert;
import com.obdaro.mlndata.weather.service.data.v1.AlertSeverity;
import com.obdaro.mlndata.weather.service.data.v1.CurrentConditionData;
import com.obdaro.mlndata.weather.service.data.v1.DailyForecastData;
import com.obdaro.mlndata.weather.service.util.Alerts;

import java.util.List;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendRule;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {
	@Rule
	public final BackendRule server = new BackendRule();

	@Test
	public void readsConditionsForecastAndTheMostSevereLiveAlert() {
		WeatherService service = new WeatherService(server.network(), "https://weather.example");

		CurrentConditionData conditions = service.getCurrentConditions("wx-nyc").toBlocking().single();
		assertEquals("New York, NY", conditions.getLocation().getName());
		// tempForUnit picks the reading in the given unit; 40 is the imperial value.
		assertEquals(40, service.getDailyForecast("wx-nyc").toBlocking().single().getTemperature().tempForUnit(WeatherService.Units.IMPERIAL).intValue());
		DailyForecastData forecast = service.getDailyForecast("wx-nyc").toBlocking().single();
		assertEquals(3, forecast.getDailyForecasts().size());
		// The first day's low is −1 in metric units.
		assertEquals(-1, forecast.getDailyForecasts().get(0).getLowTemperature().tempForUnit(WeatherService.Units.METRIC).intValue());

		// the expired EXTREME alert and the MINOR one are dropped; SEVERE beats MODERATE
		Alert alert = service.getAlertsForChannel("wx-nyc")
				.filter(Alerts.filterExpiredAlerts(new DateTime()))
				.filter(Alerts.filterMinimumSeverity(AlertSeverity.MODERATE))
				.scan(Alerts.GET_MOST_IMPORTANT)
				.toBlocking().last();
		// scan emits a running result, each step keeping the more important of the best alert so
		// far and the next one, and last takes the final result: the most important alert among
		// those that passed both filters.
		assertEquals("Winter Storm Warning", alert.getTitle());
		// The forecast page URL is built from the base URL, channel id, units and selector flag;
		// nothing is fetched.
		assertEquals("https://weather.example/forecast/wx-nyc?units=metric&selector=false",
				service.getForecastWebpageUrlForChannelId("wx-nyc", WeatherService.Units.METRIC, false));
	}

	@Test
	public void findsChannelsByLocationAndByName() {
		WeatherChannelDiscovery discovery = new WeatherChannelDiscovery(server.network(), "https://weather.example");

		// Two channels come back for these coordinates, with wx-nyc first.
		List<WeatherContentChannel> near = discovery.lookupChannelByGeo(40.71, -74.01).toList().toBlocking().single();
		assertEquals(2, near.size());
		assertEquals("wx-nyc", near.get(0).getId());
		assertEquals("Springfield, IL", discovery.lookupChannelByName("Springfield").toBlocking().single().getName());
	}

	@Test
	public void buildsRadarTileUrlsFromTheServedSeries() {
		WeatherDotComRadarService radar = new WeatherDotComRadarService(server.network());

		RadarLayerSequence current = radar.getRadarSequence(RadarLayer.RADAR).toBlocking().single();
		assertEquals(3, current.getSteps().size());
		// replace turns any %3A back into a colon, so the check holds whether or not the colons in
		// xyz are encoded.
		assertEquals("https://api.weather.com/v2/TileServer/tile/radar?ts=1765530000&xyz=3:5:7",
				current.getSteps().get(2).getUrlForTile(3, 5, 7).toString().replace("%3A", ":"));
		RadarLayerSequence forecast = radar.getRadarSequence(RadarLayer.TEMP).toBlocking().single();
		// For a forecast layer the step's time slice equals the fts value in its URL, not the ts
		// value.
		assertEquals(1765530000L, forecast.getSteps().get(0).getTimeSliceSecs());
		assertTrue(forecast.getSteps().get(0).getUrl().toString().contains("ts=1765526400&fts=1765530000"));
	}

	@Test
	public void failsOnAMissingDocumentOrBadJson() {
		WeatherService service = new WeatherService(server.network(), "https://weather.example");
		try {
			// An unknown channel id gets a 404, which arrives as an OkNetworkException cause
			// carrying its response.
			service.getCurrentConditions("nowhere").toBlocking().single();
			fail();
		} catch (RuntimeException e) {
			assertTrue(String.valueOf(e), e.getCause() instanceof OkNetworkException);
			assertEquals(404, ((OkNetworkException) e.getCause()).getResponse().code());
		}
		// the forecast web page is HTML, not JSON
		try {
			// Either an OkNetworkException cause or a message about failed Json parsing is
			// accepted.
			new WeatherService(server.network(), "https://weather.example/forecast/wx-nyc#").getCurrentConditions("x").toBlocking().single();
			fail();
		} catch (RuntimeException e) {
			assertTrue(String.valueOf(e), e.getCause() instanceof OkNetworkException || e.getMessage().contains("Failed to parse Json"));
		}
	}
}
