/*
 * Unit checks of the static service helpers under Robolectric. Upload counters saved by
 * StatusHelper must read back equal. TimeManager must derive a clock offset from the
 * StationNetServer stub and keep the last good offset when a read fails. LocationManagerUtil picks
 * a provider from the enabled set, and SensorHelper's ids must equal the framework constants. The
 * time test clears the stub in finally so later tests start from a clean server.
 */
package org.sytabex.android.datalogger.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.sytabex.android.datalogger.model.StatusNormalStatistics;
import org.sytabex.android.datalogger.settings.SettingsManager;
import org.sytabex.stubs.StationNetServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceHelpersTest {

	@Test
	public void uploadStatisticsSavedAndReadBackKeepTheirCounters() {
		StatusNormalStatistics stats = new StatusNormalStatistics();
		stats.setStationId("st1");
		stats.setSensorId("s1");
		// Each counter gets a distinct value, and the WiFi counters differ from the totals, so a
		// field swapped on save or read shows up in the per-field asserts. Those asserts also name
		// the counter that differs when equals fails.
		stats.setObservationsUploaded(120);
		stats.setFilesUploaded(3);
		stats.setBytesUploaded(4096);
		stats.setWiFiObservationsUploaded(60);
		stats.setWiFiFilesUploaded(1);
		stats.setWiFiBytesUploaded(2048);
		StatusHelper.saveUploadStats(stats);

		StatusNormalStatistics back = StatusHelper.readUploadStats();
		assertTrue(stats.equals(back));
		assertEquals(120, back.getObservationsUploaded());
		assertEquals(3, back.getFilesUploaded());
		assertEquals(4096, back.getBytesUploaded());
		assertEquals(60, back.getWiFiObservationsUploaded());
		assertEquals(1, back.getWiFiFilesUploaded());
		assertEquals(2048, back.getWiFiBytesUploaded());
	}

	@Test
	public void timeOffsetFromTheBeaconAndItsLimit() throws Exception {
		StationNetServer.start();
		try {
			// With the stub's clock 30 s ahead, the offset must land within 2 s of 30000 ms; that
			// tolerance absorbs the time the request takes.
			StationNetServer.setClockOffset(30000L);
			assertTrue(TimeManager.getRemoteTime());
			assertEquals(30000.0, TimeManager.getOffset(), 2000.0);
			// The offset is also persisted through SettingsManager, and currentTimeMillis is the
			// system clock plus that offset.
			assertEquals(TimeManager.getOffset(), SettingsManager.getTimeOffset());
			assertTrue(TimeManager.isDeviceTimeWithinLimits());
			assertEquals(System.currentTimeMillis() + 30000.0, TimeManager.currentTimeMillis(), 2000.0);

			// A clock 90 s behind still gives a valid offset, but isDeviceTimeWithinLimits turns
			// false: the limit accepts +30 s and rejects -90 s.
			StationNetServer.setClockOffset(-90000L);
			assertTrue(TimeManager.getRemoteTime());
			assertEquals(-90000.0, TimeManager.getOffset(), 2000.0);
			assertFalse(TimeManager.isDeviceTimeWithinLimits());

			// A body that is not a beacon answer, such as a sign-in page, and then a server that
			// is down, both make getRemoteTime return false.
			StationNetServer.setBeaconBody("<html>Sign in</html>");
			assertFalse(TimeManager.getRemoteTime());
			StationNetServer.setDown(true);
			assertFalse(TimeManager.getRemoteTime());
			// The offset is still about -90000 ms after both failures, so a failed read keeps the
			// last good value instead of resetting it.
			assertEquals(-90000.0, TimeManager.getOffset(), 2000.0);
		} finally {
			StationNetServer.clear();
		}
	}

	@Test
	public void locationProviderPrefersFineThenCoarseAndNeedsOneEnabled() {
		ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		// Passive is turned off so only GPS and network count. With both enabled GPS is chosen,
		// then network once GPS is off, and null once neither is enabled.
		lm.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		assertEquals(LocationManager.GPS_PROVIDER, LocationManagerUtil.getAvailableLocationProvider());
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals(LocationManager.NETWORK_PROVIDER, LocationManagerUtil.getAvailableLocationProvider());
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertNull(LocationManagerUtil.getAvailableLocationProvider());
	}

	@Test
	public void sensorIdsMatchTheFramework() {
		// Both the resolve methods and the constants are compared with Sensor's values, so the two
		// ways of getting an id agree with the framework.
		assertEquals(Sensor.TYPE_RELATIVE_HUMIDITY, SensorHelper.resolveRelativeHumidityId());
		assertEquals(Sensor.TYPE_AMBIENT_TEMPERATURE, SensorHelper.resolveAmbientTemperatureId());
		assertEquals(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, SensorHelper.resolveMagneticFieldUncalibratedId());
		assertEquals(Sensor.TYPE_RELATIVE_HUMIDITY, SensorHelper.TYPE_RELATIVE_HUMIDITY);
		assertEquals(Sensor.TYPE_AMBIENT_TEMPERATURE, SensorHelper.TYPE_AMBIENT_TEMPERATURE);
		assertEquals(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, SensorHelper.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
	}
}
