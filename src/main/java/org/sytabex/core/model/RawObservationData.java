package org.sytabex.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * A raw sensor reading, capable of storing values in one of several primitive types.
 */
public class RawObservationData {
	
	/**
	 * Written as the first byte after RECORD_START. The deserializer reads a dataVersion byte only
	 * when this value is above 0x01, so it decides the layout of every record.
	 */
	public static final byte RECORD_VERSION = 0x02;
	
	/**
	 * When true, equals prints the first field that differs to standard output.
	 */
	private static final boolean DEBUG = true;

	@SerializedName("recordVersion")
	private byte recordVersion = RECORD_VERSION;
	
	@SerializedName("id")
	private long id;

	@SerializedName("type")
	private RawObservationType type = RawObservationType.NORMAL;

	/**
	 * 16 bits reserved for RecordVersion dependent use.
	 */
	@SerializedName("reserved")
	private short reserved = 0;
	
	/**
	 * 16 bits reserved for Observation dependent use to signal status or empty values.
	 */
	@SerializedName("meta1")
	private short meta1;

	/**
	 * 16 bits reserved for Observation dependent use to signal status or empty values.
	 */
	@SerializedName("meta2")
	private short meta2;
	
	@SerializedName("stationId")
	private String stationId;

	@SerializedName("sensorId")
	private String sensorId;

	/**
	 * Start of the acquisition period for a RawObservation, in UTC millis since epoch.
	 */
	@SerializedName("acquisitionTime")
	private long acquisitionTime;

	/**
	 * Length of the acqusition window, i.e. a value of zero indicates
	 * this is an instantaneous reading.  If > 0, this is the length of 
	 * the acquisition period, and the acquisitionTime is the time at 
	 * which the period began.
	 */
	@SerializedName("acquisitionDuration")
	private long acquisitionDuration;

	/**
	 * Length of the acqusition period, i.e. a value of zero indicates
	 * this is either a one-time acquisition, or aperiodic.
	 */
	@SerializedName("acquisitionPeriod")
	private long acquisitionPeriod;

	@SerializedName("location")
	private Location location;
	
	@SerializedName("dataVersion")
	private byte dataVersion = 0x01;

	@SerializedName("shortValues")
	private short[] shortValues;

	@SerializedName("intValues")
	private int[] intValues;

	@SerializedName("longValues")
	private long[] longValues;

	@SerializedName("floatValues")
	private float[] floatValues;

	@SerializedName("doubleValues")
	private double[] doubleValues;

	@SerializedName("stringValues")
	private String[] stringValues;

	@SerializedName("byteValues")
	private byte[] byteValues;

	@SerializedName("booleanValues")
	private boolean[] booleanValues;

	public RawObservationData() {
	}

	public byte getRecordVersion() {
		return recordVersion;
	}

	public void setRecordVersion(byte recordVersion) {
		this.recordVersion = recordVersion;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public RawObservationType getType() {
		return type;
	}

	/**
	 * 
	 * @param type the new type for this object
	 */
	public void setType(RawObservationType type) {
		this.type = type;
	}

	public short getReserved() {
		return reserved;
	}

	/**
	 * Package-private so that only code in this package, such as the deserializer, can set the
	 * record-version dependent bits.
	 */
	void setReserved(short reserved) {
		this.reserved = reserved;
	}
	
	public short getMeta1() {
		return meta1;
	}

	public void setMeta1(short meta1) {
		this.meta1 = meta1;
	}

	public short getMeta2() {
		return meta2;
	}

	public void setMeta2(short meta2) {
		this.meta2 = meta2;
	}
	
	public String getStationId() {
		return stationId;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public String getSensorId() {
		return sensorId;
	}

	public void setSensorId(String sensorId) {
		this.sensorId = sensorId;
	}

	public long getAcquisitionTime() {
		return acquisitionTime;
	}

	public void setAcquisitionTime(long acquisitionTime) {
		this.acquisitionTime = acquisitionTime;
	}

	public long getAcquisitionDuration() {
		return acquisitionDuration;
	}

	/**
	 * @param acquisitionDuration the acquisition length
	 */
	public void setAcquisitionDuration(long acquisitionDuration) {
		this.acquisitionDuration = acquisitionDuration;
	}

	public long getAcquisitionPeriod() {
		return acquisitionPeriod;
	}

	/**
	 * @param acquisitionPeriod the period of the acquisition.
	 */
	public void setAcquisitionPeriod(long acquisitionPeriod) {
		this.acquisitionPeriod = acquisitionPeriod;
	}


	public Location getLocation() {
		return location;
	}

	/**
	 * @param location the location of the acquisition.
	 */
	public void setLocation(Location location) {
		this.location = location;
	}

	public byte getDataVersion() {
		return dataVersion;
	}

	public void setDataVersion(byte dataVersion) {
		this.dataVersion = dataVersion;
	}

	/**
	 * Contains an array of 16-bit signed integer values
	 */
	public short[] getShortValues() {
		return shortValues;
	}

	/**
	 * 
	 * @param shortValues an array of short
	 */
	public void setShortValues(short[] shortValues) {
		this.shortValues = shortValues;
	}

	/**
	 * The setValues overloads assign the same fields as the typed setters. The deserializer uses
	 * them, so the argument's static type picks the field.
	 */
	public void setValues(short[] shortValues) {
		this.shortValues = shortValues;
	}

	/**
	 * Contains an array of 32-bit signed integer values
	 */
	public int[] getIntValues() {
		return intValues;
	}

	/**
	 * @param intValues the new intValues for this object
	 */
	public void setIntValues(int[] intValues) {
		this.intValues = intValues;
	}

	public void setValues(int[] intValues) {
		this.intValues = intValues;
	}

	/**
	 * Contains an array of 64-bit signed integer values
	 */
	public long[] getLongValues() {
		return longValues;
	}

	public void setLongValues(long[] longValues) {
		this.longValues = longValues;
	}

	public void setValues(long[] longValues) {
		this.longValues = longValues;
	}

	/**
	 * Contains an array of IEEE 754 floating point values
	 */
	public float[] getFloatValues() {
		return floatValues;
	}

	public void setFloatValues(float[] floatValues) {
		this.floatValues = floatValues;
	}

	public void setValues(float[] floatValues) {
		this.floatValues = floatValues;
	}

	/**
	 * Contains an array of IEEE 754 floating point values
	 */
	public double[] getDoubleValues() {
		return doubleValues;
	}

	public void setDoubleValues(double[] doubleValues) {
		this.doubleValues = doubleValues;
	}

	public void setValues(double[] doubleValues) {
		this.doubleValues = doubleValues;
	}

	/**
	 * Contains an array of boolean values.
	 */
	public boolean[] getBooleanValues() {
		return booleanValues;
	}

	public void setBooleanValues(boolean[] booleanValues) {
		this.booleanValues = booleanValues;
	}

	public void setValues(boolean[] booleanValues) {
		this.booleanValues = booleanValues;
	}

	/**
	 * Contains an array of variable-length strings.
	 */
	public String[] getStringValues() {
		return stringValues;
	}

	public void setStringValues(String[] stringValues) {
		this.stringValues = stringValues;
	}

	public void setValues(String[] stringValues) {
		this.stringValues = stringValues;
	}

	public byte[] getByteValues() {
		return byteValues;
	}

	public void setByteValues(byte[] byteValues) {
		this.byteValues = byteValues;
	}

	public void setValues(byte[] byteValues) {
		this.byteValues = byteValues;
	}

    
	/**
	 * Only another RawObservationData can compare equal. Everything else returns false without any
	 * field check.
	 */
	@Override
	public boolean equals(Object obj) {
	    if (obj instanceof RawObservationData) {
                return equals((RawObservationData)obj);
            } 
            return false;
	}

	
    /**
     * Compares type, recordVersion, meta1, meta2, the ids, the acquisition timing, dataVersion,
     * location and every value array. The id and reserved fields are never compared, so two
     * records that differ only in those are equal. A null obj throws NullPointerException. The
     * cheap primitive checks run first.
     */
    public boolean equals(RawObservationData obj) {

    	// Stays false on every early exit and is set true only after all checks pass.
    	boolean equal = false;
    	
    	/*
    	 * check the fast stuff first
    	 */
		if (this.type != obj.type) {
			if (DEBUG) System.out.println("this.type != obj.type");
		} else if (this.recordVersion != obj.recordVersion) {
			if (DEBUG) System.out.println("this.recordVersion != obj.recordVersion");
		} else if (this.meta1 != obj.meta1) {
			if (DEBUG) System.out.println("this.meta1 != obj.meta1");
		} else if (this.meta2 != obj.meta2) {
			if (DEBUG) System.out.println("this.meta2 != obj.meta2");
		} else {
			
	    	// Null-safe comparison: two nulls match, and one null against a non-null value fails.
	    	if (this.stationId != null && obj.stationId != null) {
	    		if (!this.stationId.equals(obj.stationId)) {
	    			if (DEBUG) System.out.println("! this.stationId.equals(obj.stationId)");
	    			return equal;
	    		} 
	    	} else if (!(this.stationId == null && obj.stationId == null)) {
    			if (DEBUG) System.out.println("! (this.stationId == null && obj.stationId == null)");
	    		return equal;
	    	}

	    	if (this.sensorId != null && obj.sensorId != null) {
	    		if (!this.sensorId.equals(obj.sensorId)) {
	    			if (DEBUG) System.out.println("! this.sensorId.equals(obj.sensorId)");
	    			return equal;
	    		} 
	    	} else if (!(this.sensorId == null && obj.sensorId == null)) {
    			if (DEBUG) System.out.println("! (this.sensorId == null && obj.sensorId == null)");
	    		return equal;
	    	}

	    	// In this chain a mismatch only skips the later checks, and equal stays false.
	    	if (this.acquisitionTime != obj.acquisitionTime) {
      			if (DEBUG) System.out.println("this.acquisitionTime != obj.acquisitionTime");
	    	} else if (this.acquisitionDuration != obj.acquisitionDuration) {
      			if (DEBUG) System.out.println("this.acquisitionDuration != obj.acquisitionDuration");
	    	} else if (this.acquisitionPeriod != obj.acquisitionPeriod) {
      			if (DEBUG) System.out.println("this.acquisitionPeriod != obj.acquisitionPeriod");
	    	} else if (this.dataVersion != obj.dataVersion) {
      			if (DEBUG) System.out.println("this.dataVersion != obj.dataVersion");
	    	} else {
	    	
	            if (this.location != null && obj.location != null) {
	                if (!this.location.equals(obj.location)) {
	                	if (DEBUG) System.out.println("this.location != null && obj.location != null");
	                	return equal;
	                }
	            } else if (!(this.location == null && obj.location == null)) {
	    			if (DEBUG) System.out.println("! (this.location == null && obj.location == null)");
		    		return equal;
		    	}
	            
	            // Arrays.equals already treats two nulls as equal, so the first operand only
	            // short-circuits that case. Element order matters, and for float and double arrays
	            // NaN equals NaN.
	            if (((this.booleanValues == null) && (obj.booleanValues == null)) 
	            		|| Arrays.equals(this.booleanValues, obj.booleanValues)) {
	            }
	            else {
	    			if (DEBUG) System.out.println("booleanValues !=");
		    		return equal;
	            }

	            if (((this.byteValues == null) && (obj.byteValues == null)) 
	            		|| Arrays.equals(this.byteValues, obj.byteValues)) {
	            }
	            else {
	    			if (DEBUG) System.out.println("byteValues !=");
		    		return equal;
	            }

	            if (((this.shortValues == null) && (obj.shortValues == null)) 
	            		|| Arrays.equals(this.shortValues, obj.shortValues)) {
	            }
	            else {
	    			if (DEBUG) System.out.println("shortValues !=");
		    		return equal;
	            }

	            if (((this.intValues == null) && (obj.intValues == null)) 
	            		|| Arrays.equals(this.intValues, obj.intValues)) {
	            }
	            else {
	    			if (DEBUG) System.out.println("intValues !=");
		    		return equal;
	            }

	            if (((this.longValues == null) && (obj.longValues == null)) 
	            		|| Arrays.equals(this.longValues, obj.longValues)) {
	            }
	            else {
	    			if (DEBUG) System.out.println("longValues !=");
		    		return equal;
	            }

	            if (((this.floatValues == null) && (obj.floatValues == null)) 
	            		|| Arrays.equals(this.floatValues, obj.floatValues)) {
	            }
	            else {
	    			if (DEBUG) System.out.println("floatValues !=");
		    		return equal;
	            }

	            if (((this.doubleValues == null) && (obj.doubleValues == null)) 
	            		|| Arrays.equals(this.doubleValues, obj.doubleValues)) {
	            }
	            else {
	    			if (DEBUG) System.out.println("doubleValues !=");
		    		return equal;
	            }

	            if (((this.stringValues == null) && (obj.stringValues == null)) 
	            		|| Arrays.equals(this.stringValues, obj.stringValues)) {
	            }
	            else {
	    			if (DEBUG) System.out.println("stringValues !=");
		    		return equal;
	            }

	            // Reached only when every field above has matched.
	            equal = true;
	    	}
	    }

	    return equal;
	}

	/**
	 * Built from fields that equals compares, so equal records give equal hash codes.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { type, recordVersion, meta1, meta2, stationId, sensorId,
				acquisitionTime, acquisitionDuration, acquisitionPeriod, dataVersion });
	}

}
