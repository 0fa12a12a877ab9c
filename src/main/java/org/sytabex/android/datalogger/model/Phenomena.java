/*
 * Describes one observed quantity: the station, sensor, location, dimension, units and timestamps.
 * It is read through Gson, which fills the fields by reflection. Apart from setLocality, it offers
 * getters only.
 */
package org.sytabex.android.datalogger.model;

import com.google.gson.annotations.SerializedName;

public final class Phenomena {
	/**
	 * The JSON key equals the field name.
	 */
	@SerializedName("id")
	private long id;
	private long metadata;
	private String stationId;
	private String sensorId;
	/**
	 * The acquisition time is kept as text here, unlike the long used in Datum.
	 */
	private String acquisitionTime;
	private long acquisitionDuration;
	private long acquisitionPeriod;
	private double latitude;
	private double longitude;
	private double altitude;
	private String locality;
	/**
	 * Used as a key by the grouping classes. Its text up to the first dot becomes the category,
	 * and the whole string keys the phenomena within one sensor URI.
	 */
	private String dimension;
	private String quantity;
	private String units;
	private String created;
	private String modified;
	
	public Phenomena() 
	{ }
	
	/**
	 * Returns the same id as getId.
	 */
	public long getPrimaryKey() {
		return id;
	}
	
	public long getId() {
		return id;
	}
	
	public long getMetadata() {
		return metadata;
	}
	
	public String getStationId() {
		return stationId;
	}
	
	public String getSensorId() {
		return sensorId;
	}
	
	public String getAcquisitionTime() {
		return acquisitionTime;
	}
	
	public long getAcquisitionDuration() {
		return acquisitionDuration;
	}
	
	public long getAcquisitionPeriod() {
		return acquisitionPeriod;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public double getAltitude() {
		return altitude;
	}
	
	public String getLocality() {
		return locality;	
	}
	
	/**
	 * This is the only mutator, so locality is the one field callers may change after Gson fills
	 * the object.
	 */
	public void setLocality(String name) {
		locality = name;
	}
	
	public String getDimension() {
		return dimension;
	}
	
	public String getQuantity() {
		return quantity;
	}
	
	public String getUnits() {
		return units;
	}
	
	public String getCreated() {
		return created;
	}
	
	public String getModified() {
		return modified;
	}
}
