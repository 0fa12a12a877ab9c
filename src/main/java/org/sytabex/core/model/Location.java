/*
 * Holds a position fix, with static serialize and deserialize that write and read its fields as a
 * fixed-order binary record through DataOutputStream and DataInputStream. Unlike the Android type
 * it has no has-flags, so any field that was never set stays at zero. equals and hashCode both use
 * all eight fields, with floating values compared by bit pattern.
 */
package org.sytabex.core.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The location of an acquisition: a copy of a device fix, kept free of the Android type.
 */
public class Location {

	private String provider;

	private double latitude;

	private double longitude;

	private double altitude;

	private float bearing;

	private float speed;

	/**
	 * UTC millis since epoch of the fix.
	 */
	private long time;

	private float accuracy;

	/**
	 * The provider has no setter, so it is fixed here; every numeric field starts at zero until
	 * its setter runs.
	 */
	public Location(String provider) {
		this.provider = provider;
	}

	public String getProvider() {
		return provider;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public float getBearing() {
		return bearing;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	/**
	 * Layout: provider (UTF), latitude, longitude, altitude (double), bearing, speed (float),
	 * time (long), accuracy (float).
	 */
	public static byte[] serialize(Location location) throws IOException {
		// The record is 2 length bytes plus the modified-UTF-8 provider bytes, then three doubles
		// (24 bytes), two floats (8), a long (8) and a float (4). For a provider of "gps" that is
		// 2 + 3 + 44 = 49 bytes.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		// writeUTF throws on a null provider and on a provider longer than 65535 encoded bytes, so
		// serialize needs a non-null provider of that size at most.
		dos.writeUTF(location.provider);
		dos.writeDouble(location.latitude);
		dos.writeDouble(location.longitude);
		dos.writeDouble(location.altitude);
		dos.writeFloat(location.bearing);
		dos.writeFloat(location.speed);
		dos.writeLong(location.time);
		dos.writeFloat(location.accuracy);
		// Pushes the data stream's bytes into bos before toByteArray copies them out.
		dos.flush();
		return bos.toByteArray();
	}

	/**
	 * Reads the fields in exactly the order serialize wrote them. A buffer that is too short
	 * throws EOFException, and any bytes after the last float are ignored.
	 */
	public static Location deserialize(byte[] buf) throws IOException {
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(buf));
		// The provider is read first because the constructor needs it; the remaining values go
		// straight into the fields.
		Location location = new Location(is.readUTF());
		location.latitude = is.readDouble();
		location.longitude = is.readDouble();
		location.altitude = is.readDouble();
		location.bearing = is.readFloat();
		location.speed = is.readFloat();
		location.time = is.readLong();
		location.accuracy = is.readFloat();
		return location;
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof also returns false for null, and it accepts subclasses.
		if (!(obj instanceof Location)) {
			return false;
		}
		Location other = (Location) obj;
		// Unlike ==, Double.compare and Float.compare treat NaN as equal to NaN and 0.0 as
		// different from -0.0, which keeps equals consistent with the bit patterns that hashCode
		// uses.
		return (provider == null ? other.provider == null : provider.equals(other.provider))
				&& Double.compare(latitude, other.latitude) == 0
				&& Double.compare(longitude, other.longitude) == 0
				&& Double.compare(altitude, other.altitude) == 0
				&& Float.compare(bearing, other.bearing) == 0
				&& Float.compare(speed, other.speed) == 0
				&& time == other.time
				&& Float.compare(accuracy, other.accuracy) == 0;
	}

	@Override
	public int hashCode() {
		// Folds the fields in the same order as equals, using the usual multiplier of 31. Each
		// double is reduced from 64 to 32 bits by XOR of its two halves, and each float
		// contributes its raw bits.
		int result = provider == null ? 0 : provider.hashCode();
		long bits = Double.doubleToLongBits(latitude);
		result = 31 * result + (int) (bits ^ (bits >>> 32));
		bits = Double.doubleToLongBits(longitude);
		result = 31 * result + (int) (bits ^ (bits >>> 32));
		bits = Double.doubleToLongBits(altitude);
		result = 31 * result + (int) (bits ^ (bits >>> 32));
		result = 31 * result + Float.floatToIntBits(bearing);
		result = 31 * result + Float.floatToIntBits(speed);
		// For example, time = 4294967297 (2^32 + 1) folds to 4294967297 ^ 1 = 4294967296, whose
		// int cast is 0.
		result = 31 * result + (int) (time ^ (time >>> 32));
		result = 31 * result + Float.floatToIntBits(accuracy);
		return result;
	}
}
