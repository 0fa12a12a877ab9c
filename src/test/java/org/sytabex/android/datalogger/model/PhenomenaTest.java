/*
 * Builds Phenomena through Gson JSON and groups them with PhenomenaGroupedByCategory. The groups
 * go by category, then by a station/sensor/position URI, then by dimension. The test checks the
 * ordering of keys, which record wins on a duplicate, the URI format, and that the grouping
 * survives a Gson round trip.
 */
package org.sytabex.android.datalogger.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PhenomenaTest {

	private static Phenomena phen(long id, String station, String sensor, double lat, String dimension) {
		// Only station, sensor, latitude and dimension vary; longitude and altitude are fixed at
		// -122.5 and 12.5 for every record.
		return new Gson().fromJson("{\"id\":" + id + ",\"stationId\":\"" + station + "\",\"sensorId\":\"" + sensor
				+ "\",\"latitude\":" + lat + ",\"longitude\":-122.5,\"altitude\":12.5,\"dimension\":\"" + dimension + "\"}",
				Phenomena.class);
	}

	@Test
	public void groupedByCategoryThenSensorUriThenDimension() {
		Phenomena temp = phen(1, "st1", "s1", 47.5, "weather.temperature");
		Phenomena press = phen(2, "st1", "s1", 47.5, "weather.pressure");
		// newerTemp has the same URI and dimension as temp, so adding it replaces temp: the later
		// record wins.
		Phenomena newerTemp = phen(3, "st1", "s1", 47.5, "weather.temperature");
		Phenomena moved = phen(4, "st1", "s1", 47.25, "weather.temperature");
		Phenomena mag = phen(5, "st2", "m", 47.5, "magnetic");
		List<Phenomena> all = Arrays.asList(temp, press, newerTemp, moved, mag);

		PhenomenaGroupedByCategory byCategory = new PhenomenaGroupedByCategory();
		byCategory.addAll(all);
		// The keys come out alphabetically, magnetic before weather, although weather was added
		// first.
		assertEquals(Arrays.asList("magnetic", "weather"), Arrays.asList(byCategory.getMap().keySet().toArray()));

		Map<String, Map<String, Phenomena>> weather = byCategory.getMap().get("weather").getMap();
		assertEquals(2, weather.size());
		// Latitude and longitude are written with six decimals and altitude with two, so 47.5
		// becomes 47.500000 and 12.5 becomes 12.50.
		Map<String, Phenomena> here = weather.get("st1/s1/47.500000,-122.500000,12.50");
		assertEquals(2, here.size());
		assertSame(newerTemp, here.get("weather.temperature"));
		assertSame(press, here.get("weather.pressure"));
		assertSame(moved, weather.get("st1/s1/47.250000,-122.500000,12.50").get("weather.temperature"));
		assertSame(mag, byCategory.getMap().get("magnetic").getMap().get("st2/m/47.500000,-122.500000,12.50").get("magnetic"));

		assertEquals("st1/s1/47.500000,-122.500000,12.50/weather.pressure", PhenomenaUtil.formatFullPhenomenaURI(press));
		// Serializing the parsed copy must give exactly the first JSON, so no field is lost or
		// reordered on the way back.
		assertEquals(new Gson().toJson(byCategory), new Gson().toJson(new Gson().fromJson(new Gson().toJson(byCategory), PhenomenaGroupedByCategory.class)));
	}
}
