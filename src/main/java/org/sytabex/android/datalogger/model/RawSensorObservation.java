package org.sytabex.android.datalogger.model;

import org.sytabex.android.math.FloatDescriptiveStatistics;
import org.sytabex.core.model.RawObservationType;

/**
 * One acquisition window of the device sensors. Each sensor's statistics are kept in the value
 * arrays so that they travel through the core serializer: floatValues holds mean, standard
 * deviation, min and max per sensor (at the sensor's index times 4), longValues the sample count
 * per sensor, and meta1 the magnetic field algorithm.
 */
public class RawSensorObservation extends RawObservationData {

	public static final int MAGNETIC_FIELD = 0;
	public static final int AMBIENT_TEMPERATURE = 1;
	public static final int AMBIENT_PRESSURE = 2;
	public static final int RELATIVE_HUMIDITY = 3;

	public static final int MEAN = 0;
	public static final int STD_DEV = 1;
	public static final int MIN = 2;
	public static final int MAX = 3;

	public RawSensorObservation() {
		setType(RawObservationType.NORMAL);
		// The float array holds 16 values, four statistics for each of the four sensors. The long
		// array holds one sample count per sensor.
		setFloatValues(new float[16]);
		setLongValues(new long[4]);
	}

	public void setMagneticField(FloatDescriptiveStatistics stats, short algorithm) {
		// Only the magnetic field carries an algorithm, kept in meta1.
		setMeta1(algorithm);
		setStatistics(MAGNETIC_FIELD, stats);
	}

	public void setAmbientTemperature(FloatDescriptiveStatistics stats) {
		setStatistics(AMBIENT_TEMPERATURE, stats);
	}

	public void setAmbientPressure(FloatDescriptiveStatistics stats) {
		setStatistics(AMBIENT_PRESSURE, stats);
	}

	public void setRelativeHumidity(FloatDescriptiveStatistics stats) {
		setStatistics(RELATIVE_HUMIDITY, stats);
	}

	private void setStatistics(int sensor, FloatDescriptiveStatistics stats) {
		float[] values = getFloatValues();
		// The index is sensor * 4 + statistic, so pressure (2) max (3) sits at index 11. Mean and
		// standard deviation arrive as double and are narrowed to float.
		values[sensor * 4 + MEAN] = (float) stats.getMean();
		values[sensor * 4 + STD_DEV] = (float) stats.getStdDev();
		values[sensor * 4 + MIN] = stats.getMin();
		values[sensor * 4 + MAX] = stats.getMax();
		getLongValues()[sensor] = stats.getCount();
	}
}
