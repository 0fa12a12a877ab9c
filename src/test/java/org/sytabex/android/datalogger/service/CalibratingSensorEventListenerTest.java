/*
 * Feeds CalibratingSensorEventListener synthetic events while advancing the clock. Its result is
 * read back from SettingsManager.getSensorSamplesPerMinute, which stays 0 until the calibration
 * window closes.
 */
package org.sytabex.android.datalogger.service;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.sytabex.android.datalogger.settings.SettingsManager;

/**
 * The listener reads System.currentTimeMillis(); instrumenting its class lets the test move
 * that clock (SystemClock) instead of waiting a minute.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.sytabex.android.datalogger.service.CalibratingSensorEventListener")
public class CalibratingSensorEventListenerTest {

	private static void event(CalibratingSensorEventListener l, Sensor sensor, long advanceMs) {
		// The clock moves first, so each event is seen at the time after the advance.
		ShadowSystemClock.advanceBy(Duration.ofMillis(advanceMs));
		l.onSensorChanged(SensorEventBuilder.newBuilder(sensor, new float[] { 1, 2, 3 }).build());
	}

	@Test
	public void aMinuteOfMagnetometerEventsGivesSamplesPerMinute() {
		CalibratingSensorEventListener l = new CalibratingSensorEventListener();
		Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
		Sensor temp = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
		// events every 200 ms; the window closes on the first event after 60 s (the 302nd)
		for (int i = 0; i <= 301; i++) {
			event(l, mag, 200);
			if (i % 10 == 0) {
				event(l, pressure, 0);
				event(l, temp, 0);
			}
			assertEquals(i < 301 ? 0 : 301, SettingsManager.getSensorSamplesPerMinute());
		}
		// A magnetic event 70 s later leaves the stored 301 unchanged.
		event(l, mag, 70000);
		assertEquals(301, SettingsManager.getSensorSamplesPerMinute());
	}

	/** Magnetic-field intervals under 1 ms, or none (no magnetometer), still end the calibration. */
	@Test
	public void subMillisecondOrNoMagnetometerIntervals() {
		Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
		CalibratingSensorEventListener l = new CalibratingSensorEventListener();
		// Two magnetic events in the same millisecond leave an interval under 1 ms. The pressure
		// event 61 s later closes the window, and the stored value is 60001.
		event(l, mag, 0);
		event(l, mag, 0);
		event(l, pressure, 61000);
		assertEquals(60001, SettingsManager.getSensorSamplesPerMinute());
		// With no magnetic events at all the window still closes on later events, and the stored
		// value is 0.
		l = new CalibratingSensorEventListener();
		event(l, pressure, 0);
		event(l, pressure, 61000);
		event(l, pressure, 0);
		assertEquals(0, SettingsManager.getSensorSamplesPerMinute());
	}
}
