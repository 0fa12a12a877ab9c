/*
 * Times the gaps between successive callbacks for the magnetic-field, pressure,
 * ambient-temperature and relative-humidity sensors, keeping each sensor's gaps in its own
 * statistics accumulator. The first callback starts a cycle clock. The first callback after more
 * than ConfigManager.ONE_MINUTE has passed turns the mean magnetic-field gap into a
 * samples-per-minute value and stores it through SettingsManager. The calibrated flag then makes
 * every later callback return at once.
 */
package org.sytabex.android.datalogger.service;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.zaltador.logging.Log;

import org.sytabex.android.datalogger.ConfigManager;
import org.sytabex.android.datalogger.settings.SettingsManager;
import org.sytabex.android.math.LongDescriptiveStatistics;

/**
 * Measures the intervals between sensor callbacks over a fixed period of time
 * and then extrapolates the sample frequency on a per minute basis.
 */
public final class CalibratingSensorEventListener implements SensorEventListener {

	private static final String LOGTAG = CalibratingSensorEventListener.class.getSimpleName();
	/**
	 * Zero means no cycle has started yet; each callback compares its time with this to decide
	 * whether calibration ends.
	 */
	private long cycleStartTime;
	/**
	 * Each start field holds that sensor's previous callback time, with zero meaning none yet, so
	 * N callbacks yield N-1 intervals.
	 */
	private long magStart;
	private long magEnd;
	private long tempStart;
	private long tempEnd;
	private long pressureStart;
	private long pressureEnd;
	private long humidityStart;
	private long humidityEnd;
	/**
	 * Once set, onSensorChanged ignores all events, so an instance calibrates only once.
	 */
	private boolean calibrated = false;
	
	/**
	 * Only magTimeStats feeds the stored rate; the other three accumulators are filled but not
	 * read here.
	 */
	private final LongDescriptiveStatistics magTimeStats = new LongDescriptiveStatistics();
	private final LongDescriptiveStatistics tempTimeStats = new LongDescriptiveStatistics();
	private final LongDescriptiveStatistics pressureTimeStats = new LongDescriptiveStatistics();
	private final LongDescriptiveStatistics humidityTimeStats = new LongDescriptiveStatistics();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSensorChanged(SensorEvent e) {
		if (!calibrated) {
			if (cycleStartTime == 0) {
				Log.i(LOGTAG, "Calibration cycle starting.");
				cycleStartTime = System.currentTimeMillis();
			}
			int type = e.sensor.getType();
			
			// Mag and pressure
			switch (type) {
			case Sensor.TYPE_MAGNETIC_FIELD:
				if (magStart == 0) {
					magStart = System.currentTimeMillis();
				} else {
					magEnd = System.currentTimeMillis();
					magTimeStats.addValue(magEnd - magStart);
					magStart = magEnd;
				}				
				break;
			case Sensor.TYPE_PRESSURE:
				if (pressureStart == 0) {
					pressureStart = System.currentTimeMillis();
				} else {
					pressureEnd = System.currentTimeMillis();
					pressureTimeStats.addValue(pressureEnd - pressureStart);
					pressureStart = pressureEnd;
				}			
				break;
			default:
				break;
			}
			
			// Temp
			// If the temperature sensor detected a change, record it in the statistics module.
			if (type == MeasuringSensorEventListener.AMBIENT_TEMPERATURE) {
				if (tempStart == 0) {
					tempStart = System.currentTimeMillis();
				} else {
					tempEnd = System.currentTimeMillis();
					tempTimeStats.addValue(tempEnd - tempStart);
					tempStart = tempEnd;
				}
			}

			// Humidity
			if (type == MeasuringSensorEventListener.RELATIVE_HUMIDITY) {
				if (humidityStart == 0) {
					humidityStart = System.currentTimeMillis();
				} else {
					humidityEnd = System.currentTimeMillis();
					humidityTimeStats.addValue(humidityEnd - humidityStart);
					humidityStart = humidityEnd;
				}
			}
			
			// The end is checked only inside a callback, so if no event arrives after the minute,
			// no rate is stored.
			long now = System.currentTimeMillis();
			long elapsed = now - cycleStartTime;
			if (elapsed > ConfigManager.ONE_MINUTE) {
				long avgTimeIntervalMs;
				long sampesPerMinute;
				
				// The cast truncates the mean, so a mean of 199.7 ms becomes 199.
				avgTimeIntervalMs = (long) magTimeStats.getMean();
				// Integer division plus one: a 200 ms mean interval gives 60000 / 200 + 1 = 301
				// samples per minute. No magnetic-field interval gives 0; a mean under 1 ms counts
				// as 1 ms.
				sampesPerMinute = magTimeStats.getCount() == 0 ? 0
						: ConfigManager.ONE_MINUTE / Math.max(1L, avgTimeIntervalMs) + 1;
				
				calibrated = true;
				SettingsManager.setSensorSamplesPerMinute((int) sampesPerMinute);
				Log.i(LOGTAG, "Calibration cycle ending: elapsed=" + elapsed
						+ "; avgInterval=" + avgTimeIntervalMs + ";samplesPerMinute=" + sampesPerMinute);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
