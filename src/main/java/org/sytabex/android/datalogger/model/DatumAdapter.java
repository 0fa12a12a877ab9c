/*
 * Wraps a Datum that it creates itself and exposes the Datum's fields through its own getters and
 * setters. Most of these read and write the Datum's package-private fields directly. getDatum
 * returns that same instance, so changes made through the adapter and through the returned Datum
 * are shared.
 */
package org.sytabex.android.datalogger.model;

import java.io.Serializable;

public class DatumAdapter  implements Serializable {

	private static final long serialVersionUID = -2062658233097558667L;
	/**
	 * Assigned in the no-arg constructor, which every constructor here calls, so it is non-null
	 * after construction.
	 */
	protected Datum modelDatum;

	public DatumAdapter() {
		modelDatum = new Datum();
	}

	/**
	 * Sets only the time and duration. The ids stay null, the period stays zero and every value
	 * array stays null.
	 */
	public DatumAdapter(
			long acquisitionTime,
			long acquisitionDuration
			) {
		this();

		modelDatum.acquisitionTime = acquisitionTime;
		modelDatum.acquisitionDuration = acquisitionDuration;
	}
	
	/**
	 * Get the Datum object associated with this datum adapter
	 */
	public Datum getDatum() {
		// Returns the live object rather than a copy, so the caller and the adapter see each
		// other's changes.
		return this.modelDatum;
	}
	
	// 
	// These methods serve to partially duplicate the Datum object interface.
	// Ultimately, though, they simplify use of the Datum record object by virtue
	// of simplifying the interface.
	//
	public void setStationId(String id) {modelDatum.stationId = id;}
	public String getStationId() {return modelDatum.stationId;}
	public String getSensorId() {return modelDatum.sensorId;}
	public void setSensorId(String id) {modelDatum.sensorId = id;}
	public long getAcquisitionTime() { return modelDatum.acquisitionTime; }
	public void setAcquisitionTime(long value) { modelDatum.acquisitionTime = value;}
	public long getAcquisitionDuration() { return modelDatum.acquisitionDuration;	}
	public void setAcquisitionDuration(long value) { modelDatum.acquisitionDuration = value; }
	public void setAcquisitionPeriod(long value) { this.modelDatum.setAcquisitionPeriod(value); }
	public long getAcquisitionPeriod() { return this.modelDatum.getAcquisitionPeriod(); }

	public void setValues(String[] value) { modelDatum.stringValues = value;	}
	public String[] getStringValues() { return modelDatum.stringValues;	}
	public void setValues(int[] value) { modelDatum.intValues = value; }
	public int[] getIntValues() { return modelDatum.intValues;}
	public void setValues(long[] value) { modelDatum.longValues = value; }
	public long[] getLongValues() { return modelDatum.longValues; }
	/**
	 * Replaces any earlier double array with a one-element array holding value.
	 */
	public void setValue(double value) { modelDatum.doubleValues = new double[] {value};}
	public void setValues(double[] value) { modelDatum.doubleValues = value; }	
	public double[] getDoubleValues() { return modelDatum.doubleValues;}
	public void setValues(boolean[] value) { modelDatum.booleanValues = value; }
	public boolean[] getBooleanValues() { return modelDatum.booleanValues;	}
	public void setValues(byte[] value) { modelDatum.byteValues = value; }
	public byte[] getByteValues() {	return modelDatum.byteValues; }
}
