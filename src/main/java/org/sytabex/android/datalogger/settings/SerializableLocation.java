/*
 * Copies the fields of an Android Location into final fields when constructed, and convert builds
 * a new Location from them, so a fix can pass through Java serialization, which the Android type
 * does not support.
 */
package org.sytabex.android.datalogger.settings;

import android.location.Location;

import java.io.Serializable;

/**
 * A Serializable copy of an android.location.Location, so the last location can be stored
 * through StorageManager.
 */
public class SerializableLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String provider;
	private final long time;
	private final double latitude;
	private final double longitude;
	/**
	 * Each has-flag records whether the source carried that optional value; the value itself is
	 * copied either way.
	 */
	private final boolean hasAltitude;
	private final double altitude;
	private final boolean hasBearing;
	private final float bearing;
	private final boolean hasSpeed;
	private final float speed;
	private final boolean hasAccuracy;
	private final float accuracy;

	/**
	 * Only the listed fields are copied, so the source's extras and other data come back at a new
	 * Location's defaults after convert.
	 */
	public SerializableLocation(Location location) {
		provider = location.getProvider();
		time = location.getTime();
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		hasAltitude = location.hasAltitude();
		altitude = location.getAltitude();
		hasBearing = location.hasBearing();
		bearing = location.getBearing();
		hasSpeed = location.hasSpeed();
		speed = location.getSpeed();
		hasAccuracy = location.hasAccuracy();
		accuracy = location.getAccuracy();
	}

	public Location convert() {
		Location location = new Location(provider);
		location.setTime(time);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// On an Android Location, setting altitude, bearing, speed or accuracy also marks it as
		// present. Each is therefore set only when the source had it, so the rebuilt Location
		// reports the same has-flags as the original.
		if (hasAltitude)
			location.setAltitude(altitude);
		if (hasBearing)
			location.setBearing(bearing);
		if (hasSpeed)
			location.setSpeed(speed);
		if (hasAccuracy)
			location.setAccuracy(accuracy);
		return location;
	}
}
