package org.sytabex.android.datalogger.model;

import org.sytabex.core.model.RawObservationType;

/**
 * Session-start record of the logging service. The sensor names are kept in stringValues
 * (magnetic field, temperature, pressure); a missing sensor's name is null.
 */
public class StatusNormalSessionStart extends RawObservationData {

	public static final int MAGNETIC_SENSOR = 0;
	public static final int TEMPERATURE_SENSOR = 1;
	public static final int PRESSURE_SENSOR = 2;

	public StatusNormalSessionStart() {
		setType(RawObservationType.SESSION_START_NORMAL);
		// One slot per sensor constant. A slot whose setter is never called stays null.
		setStringValues(new String[3]);
	}

	public void setMagneticSensorName(String name) {
		getStringValues()[MAGNETIC_SENSOR] = name;
	}

	public void setTemperatureSensorName(String name) {
		getStringValues()[TEMPERATURE_SENSOR] = name;
	}

	public void setPressureSensorName(String name) {
		getStringValues()[PRESSURE_SENSOR] = name;
	}
}
