/*
 * Holds one sensor reading: the station and sensor ids, the acquisition time, duration and period,
 * and up to six typed value arrays, any of which may be null. toBytes and fromBytes convert a
 * reading to and from Java serialization bytes, and fromBytes resolves only the classes listed in
 * SERIALIZED_CLASSES. The Parcelable methods use Java serialization too, but through
 * Parcel.writeSerializable and readSerializable rather than through toBytes and fromBytes. Both
 * byte conversions log any failure and return null rather than throwing.
 */
package org.sytabex.android.datalogger.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaltador.logging.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * POJO representing data acquired during data collection
 */
public final class Datum implements Serializable, Parcelable {
	private static final String LOGTAG = "Datum";
	/**
	 * Changing this value makes bytes written by toBytes under the old value unreadable by
	 * fromBytes, which then logs and returns null.
	 */
	private static final long serialVersionUID = 4244947511241851086L;
	/**
	 * SimpleDateFormat is not thread-safe, so toString formats with this shared instance under its
	 * lock.
	 */
	final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss:SSS");
	/**
	 * These are the only class names fromBytes will resolve. A new field whose type is not listed
	 * here makes every fromBytes call fail and return null. The parcel path does not consult this
	 * set.
	 */
	private static final Set<String> SERIALIZED_CLASSES = new HashSet<String>(Arrays.asList(
			Datum.class.getName(), String.class.getName(), String[].class.getName(),
			double[].class.getName(), long[].class.getName(), boolean[].class.getName(),
			int[].class.getName(), byte[].class.getName()));
	
	/**
	 * Android finds this public static field by name when it rebuilds a Datum from a Parcel. It
	 * must read exactly what writeToParcel wrote.
	 */
	public static final Parcelable.Creator<Datum> CREATOR = new Parcelable.Creator<Datum>() {
        /**
         * Deserializes the Datum written by writeToParcel.
         */
        public Datum createFromParcel(Parcel parcel) {
            return (Datum) parcel.readSerializable();
        }

        /**
         * Returns an array of the Parcelable type.
         */
        public Datum[] newArray(int i) {
            return new Datum[i];
        }
    };
    /**
     * Returns 0 because the parcel holds only serialized bytes and no file descriptors.
     */
    public int describeContents() { return 0; }
    /**
     * The whole object goes through Java serialization, so every field added to this class must
     * itself be Serializable.
     */
    public void writeToParcel(Parcel parcel, int flags) {
    	 parcel.writeSerializable(this);
    }
	
	/**
	 * The fields are package-private so that DatumAdapter can read and write them directly.
	 * stationId is left null by every constructor and is printed as "unknown" by toString.
	 */
	String stationId;
	String sensorId;
	long acquisitionTime;
	long acquisitionDuration;
	long acquisitionPeriod;	
	/**
	 * The constructors fill at most one of these arrays, but the setters let several be set at
	 * once.
	 */
	double [] doubleValues;
	long [] longValues;
	boolean [] booleanValues;
	int [] intValues;
	byte[] byteValues;
	String [] stringValues;
	
	/**
	 * Leaves every field null or zero. DatumAdapter starts from this state.
	 */
	public Datum() {
    }
	
	/**
	 * Wraps the single value in a one-element array. For example, value 3.2 is stored as
	 * doubleValues {3.2}.
	 */
	public Datum(String sensorId, long acquisitionTime, long acquisitionDuration, long acquisitionPeriod, double value) {
		this(sensorId, acquisitionTime, acquisitionDuration, acquisitionPeriod, new double[] {value});
	}
	
	public Datum(String sensorId, long acquisitionTime, long acquisitionDuration, long acquisitionPeriod, String value) {
		this(sensorId, acquisitionTime, acquisitionDuration, acquisitionPeriod, new String[] {value});
	}
	
	public Datum(String sensorId, long acquisitionTime, long acquisitionDuration, long acquisitionPeriod, double[] values) {
		this(sensorId, acquisitionTime, acquisitionDuration, acquisitionPeriod);
		this.doubleValues = values;
	}
	
	public Datum(String sensorId, long acquisitionTime, long acquisitionDuration, long acquisitionPeriod, String[] values) {
		this(sensorId, acquisitionTime, acquisitionDuration, acquisitionPeriod);
		this.stringValues = values;
	}
	
	/**
	 * Shared by the public constructors. It sets only the id and the timing fields, so every value
	 * array stays null until the caller sets one.
	 */
	private Datum(String sensorId, long acquisitionTime, long acquisitionDuration, long acquisitionPeriod) {
		this.sensorId = sensorId;
		this.acquisitionTime = acquisitionTime;
		this.acquisitionDuration = acquisitionDuration;
		this.acquisitionPeriod = acquisitionPeriod;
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

	public void setAcquisitionDuration(long acquisitionDuration) {
		this.acquisitionDuration = acquisitionDuration;
	}	

	public long getAcquisitionPeriod() {
		return acquisitionPeriod;
	}

	public void setAcquisitionPeriod(long acquisitionPeriod) {
		this.acquisitionPeriod = acquisitionPeriod;
	}
	
	/**
	 * Each setValues overload stores the caller's array reference as it is, so later changes to
	 * that array show up in this Datum.
	 */
	public void setValues(byte[] values) {
		this.byteValues = values;
	}

	public byte[] getByteValues() {
		return this.byteValues;
	}
	
	public void setValues(int[] values) {
		this.intValues = values;
	}

	public int[] getIntValues() {
		return this.intValues;
	}
	
	/**
	 * Replaces any earlier double array with a new one-element array.
	 */
	public void setValue(double value) {
		this.doubleValues = new double[] {value};
	}
	
	public void setValues(double[] values) {
		this.doubleValues = values;
	}

	public double [] getDoubleValues() {
		return this.doubleValues;
	}

	public String[] getStringValues() {
		return this.stringValues;
	}
	
	public void setValues(String [] values) {
		this.stringValues = values;
	}
	
	public long[] getLongValues() {
		return this.longValues;
	}
	
	public void setValues(long [] values) {
		this.longValues = values;
	}
	
	public boolean[] getBooleanValues() {
		return this.booleanValues;
	}
	
	public void setValues(boolean [] values) {
		this.booleanValues = values;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append((stationId == null) ? "unknown" : stationId).append("/");
		sb.append(sensorId).append(":[");
		// The lock guards the shared formatter, because concurrent toString calls would otherwise
		// corrupt its internal state.
		synchronized (dateFormat) { sb.append(dateFormat.format(acquisitionTime)).append("]:["); }
		sb.append(String.valueOf(acquisitionPeriod)).append(":");
		sb.append(String.valueOf(acquisitionDuration)).append("]:[");
		if(doubleValues != null) {
			for(int i=0; i<doubleValues.length; i++) {
				sb.append(String.valueOf(doubleValues[i]));
				if(i<doubleValues.length - 1)
					sb.append(",");
			}
		}
		if(longValues != null) {
			for(int i=0; i<longValues.length; i++) {
				sb.append(String.valueOf(longValues[i]));
				if(i<longValues.length - 1)
					sb.append(",");
			}
		}
		if(stringValues != null) {
			for(int i=0; i<stringValues.length; i++) {
				// Each string is wrapped in quotes, so a null element prints as "null" inside
				// quotes.
				sb.append("\"").append(stringValues[i]).append("\"");
				if(i<stringValues.length - 1)
					sb.append(",");
			}
		}
		sb.append("]");
		return sb.toString();
	}
	
	public void print(PrintStream out) {
		out.println(toString());
	}
	
	/**
	 * Convert this Datum object into a byte array for serialization purposes
	 * @return the serialized bytes, or null on failure
	 */
	public byte [] toBytes() {
    	ByteArrayOutputStream bos = null;
    	ObjectOutputStream oos = null;
    	byte[] serializedObject = null; 
 		try {
 			bos = new ByteArrayOutputStream();
 			oos = new ObjectOutputStream(bos); 
 			// Flushing oos before reading bos moves buffered block data into the byte array.
 			// Without the flush, the returned bytes could be cut short.
 			oos.writeObject(this); 
 			oos.flush(); 
 			bos.flush();
 			serializedObject = bos.toByteArray();
 		} catch(IOException ioe) {
 			// Some IOExceptions carry no message, so the exception's own toString is logged
 			// instead.
 			String msg = ioe.getMessage();
 			if(msg == null)
 				msg = ioe.toString();
 			
 			Log.e(LOGTAG, msg);
 		} finally {
 			// Both streams are closed whether or not writing succeeded. The null checks in close
 			// cover a failure before either stream was created.
 			close(bos);
 			close(oos);
 		}
        
        return serializedObject;        
    }
    
    public static Datum fromBytes(byte[] bytes) {
    	Datum datum = null;
    	ByteArrayInputStream bis = null;    	
    	ObjectInputStream ois = null;
		try {
			// A null bytes argument fails here, before the try can catch anything typed as
			// IOException.
			bis = new ByteArrayInputStream(bytes);   
	        ois = new ObjectInputStream(bis) {
	        	@Override
	        	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
	        		// Any class not on the list raises InvalidClassException. That is an
	        		// IOException, so the catch below logs it and fromBytes returns null.
	        		if (!SERIALIZED_CLASSES.contains(desc.getName()))
	        			throw new InvalidClassException(desc.getName(), "unexpected class in Datum stream");
	        		return super.resolveClass(desc);
	        	}

	        	@Override
	        	protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
	        		// Dynamic proxy classes are refused in every case, since no proxy appears in
	        		// the list.
	        		throw new InvalidClassException("proxy", "unexpected class in Datum stream");
	        	}
	        };   
	        datum = (Datum) ois.readObject();        
		} catch(IOException ioe) {
			String msg = ioe.getMessage();
 			if(msg == null)
 				msg = ioe.toString();
 			
 			Log.e(LOGTAG, msg);
		} catch(ClassNotFoundException cnfe) {
			String msg = cnfe.getMessage();
 			if(msg == null)
 				msg = cnfe.toString();
 			
 			Log.e(LOGTAG, msg);
		} finally {
 			close(bis);
 			close(ois);
 		}
        
        return datum;
    }
	
	/**
	 * Logs a close failure instead of throwing it, so a call inside a finally block cannot hide
	 * the method's result.
	 */
	private static void close(InputStream is) {
		if(is == null)
			return;
		
		try {
			is.close();
		} catch(IOException ioe) {
			Log.e(LOGTAG, "IOException: "+ioe.getMessage() );
		}
	}

	private static void close(OutputStream os) {
		if(os == null)
			return;
		
		try {
			os.close();
		} catch(IOException ioe) {
			Log.e(LOGTAG, "IOException: "+ioe.getMessage() );
		}
	}
}
