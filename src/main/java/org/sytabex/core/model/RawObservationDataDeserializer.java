/*
 * Reads the binary records written by RawObservationDataSerializer back into RawObservationData
 * objects. It can read one record from a byte range, or a series from a whole buffer, optionally
 * gunzipped first. The single-record path checks the RECORD_START header, reads the fixed fields,
 * uses the bitmap to decide which optional blocks follow, checks the RECORD_END marker, and then
 * stores in a per-thread slot where the record ended. The series path finds each record start with
 * a Knuth-Morris-Pratt search and resumes from that stored end, so the single-record method must
 * run on the same thread just before the slot is read.
 */
package org.sytabex.core.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

public class RawObservationDataDeserializer<T extends RawObservationData> {

	private static final boolean DEBUG = true;

	private static final byte[] PATTERN = RawObservationDataSerializer.RECORD_START;
	/**
	 * Precomputed once from the start marker, so every indexOf call shares the same failure table.
	 */
	private static final int[] FAILURE = computeFailure(PATTERN);
	/**
	 * Where the last record this thread read ended in its buffer; a series scan goes on from there.
	 */
	private final ThreadLocal<Integer> recordEnds = new ThreadLocal<Integer>();

	public RawObservationDataDeserializer() {
	}

	/**
	 * Deserialize a single RawObservationData element of type T.
	 */
	public T deserialize(T dest, byte[] buf) throws IOException {
		// Parses from the start of buf; bytes after RECORD_END are ignored, though the end
		// position is still recorded.
		return deserialize(dest, buf, 0, buf.length);
	}

	/**
	 * Deserialize a single RawObservationData element of type T.
	 */
	public T deserialize(T dest, byte[] buf, int offset, int len) throws IOException {
		if (buf == null) throw new IllegalArgumentException("buf == null");

		byte[] header = new byte[RawObservationDataSerializer.RECORD_START.length];

		// The stream covers only buf[offset, offset+len), so available() later reports the bytes
		// left in that window, which both checkSize and the end position rely on.
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(buf, offset, len));
		// read may return fewer bytes than asked when the window is shorter than the marker, so
		// both the count and the content are checked.
		int count = is.read(header, 0, header.length);
		if (count != header.length || !Arrays.equals(RawObservationDataSerializer.RECORD_START, header)) {
			throw new IOException("Missing RECORD_START");
		}

		// Fields are read in exactly the order serialize writes them; a change on one side must be
		// mirrored on the other.
		dest.setRecordVersion(is.readByte());
		dest.setId(is.readLong());
		dest.setType(RawObservationType.getObservationType(is.readShort()));
		dest.setReserved(is.readShort());
		dest.setMeta1(is.readShort());
		dest.setMeta2(is.readShort());
		dest.setStationId(is.readUTF());
		dest.setSensorId(is.readUTF());
		dest.setAcquisitionTime(is.readLong());
		dest.setAcquisitionDuration(is.readLong());
		dest.setAcquisitionPeriod(is.readLong());
		// Records of version 0x01 carry no dataVersion byte, so dest keeps its default of 0x01 for
		// them.
		if (dest.getRecordVersion() > 0x01) {
		    dest.setDataVersion(is.readByte());
		}
		
		// Each set bit says one optional block follows. The blocks come in a fixed order
		// (location, boolean, short, int, long, float, double, string, byte) that is not bit
		// order, since byte values have bit 0x04 but come last.
		int bitmap = is.readInt();

		if ((bitmap & RawObservationDataSerializer.HAS_LOCATION) 
				== RawObservationDataSerializer.HAS_LOCATION) {
			// The location length is a signed short, so a stored length above 32767 reads as
			// negative and checkSize rejects it.
			byte[] locbuf = new byte[checkSize(is, is.readShort(), 1)];
			int bCount = is.read(locbuf);
			if (bCount != locbuf.length) throw new IOException("count != locbuf.length");
			dest.setLocation(Location.deserialize(locbuf));
		}

		if ((bitmap & RawObservationDataSerializer.HAS_BOOLEAN_VALUES)
				== RawObservationDataSerializer.HAS_BOOLEAN_VALUES) {
			int booleanValuesSize = checkSize(is, is.readInt(), 1);
			boolean[] booleanValues = new boolean[booleanValuesSize];
			for (int i = 0; i < booleanValuesSize; i++) {
				booleanValues[i] = is.readBoolean();
			}
			dest.setValues(booleanValues);
		}

		if ((bitmap & RawObservationDataSerializer.HAS_SHORT_VALUES)
				== RawObservationDataSerializer.HAS_SHORT_VALUES) {
			int shortValuesSize = checkSize(is, is.readInt(), 2);
			short[] shortValues = new short[shortValuesSize];
			for (int i = 0; i < shortValuesSize; i++) {
				shortValues[i] = is.readShort();
			}
			dest.setValues(shortValues);
		}

		if ((bitmap & RawObservationDataSerializer.HAS_INT_VALUES) 
				== RawObservationDataSerializer.HAS_INT_VALUES) {
			int intValuesSize = checkSize(is, is.readInt(), 4);
			int[] intValues = new int[intValuesSize];
			for (int i = 0; i < intValuesSize; i++) {
				intValues[i] = is.readInt();
			}
			dest.setValues(intValues);
		}

		if ((bitmap & RawObservationDataSerializer.HAS_LONG_VALUES) 
				==	RawObservationDataSerializer.HAS_LONG_VALUES) {
			int longValuesSize = checkSize(is, is.readInt(), 8);
			long[] longValues = new long[longValuesSize];
			for (int i = 0; i < longValuesSize; i++) {
				longValues[i] = is.readLong();
			}
			dest.setValues(longValues);
		}
		
		if ((bitmap & RawObservationDataSerializer.HAS_FLOAT_VALUES) 
				== RawObservationDataSerializer.HAS_FLOAT_VALUES) {
			int floatValuesSize = checkSize(is, is.readInt(), 4);
			float[] floatValues = new float[floatValuesSize];
			for (int i = 0; i < floatValuesSize; i++) {
				floatValues[i] = is.readFloat();
			}
			dest.setValues(floatValues);
		}
		
		if ((bitmap & RawObservationDataSerializer.HAS_DOUBLE_VALUES) 
				== RawObservationDataSerializer.HAS_DOUBLE_VALUES) {
			int doubleValuesSize = checkSize(is, is.readInt(), 8);
			double[] doubleValues = new double[doubleValuesSize];
			for (int i = 0; i < doubleValuesSize; i++) {
				doubleValues[i] = is.readDouble();
			}
			dest.setValues(doubleValues);
		}
		
		if ((bitmap & RawObservationDataSerializer.HAS_STRING_VALUES) 
				== RawObservationDataSerializer.HAS_STRING_VALUES) {
			// Each string is prefixed by a two-byte length, so two bytes is the smallest size per
			// element that checkSize can assume.
			int stringValuesSize = checkSize(is, is.readInt(), 2);
			String [] stringValues = new String[stringValuesSize];
			for (int i = 0; i < stringValuesSize; i++) {
				String value = is.readUTF();
				// The serializer writes null entries as empty strings, so both an empty string and
				// a null come back as null.
				if (value.length() == 0) {
				    value = null;
				}
				stringValues[i] = value;
			}
			dest.setValues(stringValues);
		}

		if ((bitmap & RawObservationDataSerializer.HAS_BYTE_VALUES) 
		        == RawObservationDataSerializer.HAS_BYTE_VALUES) {
		        	
                        int byteValuesSize = checkSize(is, is.readInt(), 1);
                        byte[] byteValues = new byte[byteValuesSize];
                        int readCount = is.read(byteValues, 0, byteValuesSize);
                        if (readCount != byteValuesSize) throw new IOException("readCount != byteValuesSize");
                        dest.setValues(byteValues);
                }

		// RECORD_END sits right after the last block; a different int means the bitmap or a block
		// length did not match the bytes.
		int recordEnd = is.readInt();
		if (recordEnd != RawObservationDataSerializer.RECORD_END) {
			throw new IOException("Missing RECORD_END");
		}

		// available() is what remains of the window, so this is the absolute index in buf just
		// past RECORD_END; for example, offset 10, len 90 and 30 bytes left gives 70.
		recordEnds.set(offset + len - is.available());
		return dest;
	}

	/**
	 * Deserialize a series of RawObservationData elements.
	 */
	public T[] deserialize(T[] array, byte[] buf) throws IOException {
		if (buf == null) throw new IllegalArgumentException("buf == null");
		ArrayList<T> list = new ArrayList<T>();
		try {
			// The element class comes from the array's runtime type, so a zero-length array of a
			// concrete subclass is enough. That class needs an accessible no-argument constructor,
			// otherwise the reflective failure is rethrown as an IOException.
			Class<?> type = array.getClass().getComponentType();
			int location = -1;

			while (true) {
			    // The search starts where the previous record ended, so bytes inside a record that
			    // match RECORD_START are not taken as a record start.
			    int offset = indexOf(buf, location + 1);
			    if (offset < 0 ) {
			        break;
			    }
			    // A malformed record raises IOException here and aborts the whole series; no
			    // partial result is returned.
			    T rod = deserialize((T)type.newInstance(), buf, offset, buf.length - offset);
			    list.add(rod);
			    // Set to one before the end, so the next search at location + 1 starts exactly at
			    // the first byte after this record.
			    location = recordEnds.get() - 1;
			}
		} catch (InstantiationException e) {
			throw new IOException(e);
		} catch (IllegalAccessException e) {
			throw new IOException(e);
		}
		// toArray fills the given array if it is large enough, otherwise it allocates a new one of
		// the same runtime type.
		return list.toArray(array);
	}

	/**
	 * Deserialize a series of RawObservationData elements stored as gzipped data.
	 */
	public T[] deserializeFromZip(T[] array, byte[] deflated) throws IOException {
		// The whole gzip stream is inflated into memory in 1024-byte chunks until read returns -1,
		// then parsed as one buffer of concatenated records.
		ByteArrayInputStream bis = new ByteArrayInputStream(deflated);
		GZIPInputStream is = new GZIPInputStream(bis);
		byte[] buf = new byte[1024];
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		while (true) {
			int count = is.read(buf);
			if (count < 0) {
				break;
			}
			os.write(buf, 0, count);
		}
		os.flush();
		return deserialize(array, os.toByteArray());
	}

	/**
	 * Checks that a declared element count is non-negative and fits in the remaining input.
	 */
	private static int checkSize(DataInputStream is, int size, int elementSize) throws IOException {
		// Dividing available() rather than multiplying size avoids int overflow. For example, with
		// 10 bytes left and 4-byte elements at most 2 are accepted, so a corrupt count cannot
		// trigger a huge array allocation.
		if (size < 0 || size > is.available() / elementSize) {
			throw new IOException("Invalid element count: " + size);
		}
		return size;
	}

	// Knuth-Morris-Pratt failure table for the record start pattern
	private static int[] computeFailure(byte[] pattern) {
		// failure[i] is the length of the longest proper prefix of the pattern that is also a
		// suffix of pattern[0..i]; for ROD1, where no byte repeats, every entry is 0.
		int[] failure = new int[pattern.length];
		int j = 0;
		for (int i = 1; i < pattern.length; i++) {
			while (j > 0 && pattern[j] != pattern[i]) {
				j = failure[j - 1];
			}
			if (pattern[j] == pattern[i]) {
				j++;
			}
			failure[i] = j;
		}
		return failure;
	}

	/**
	 * Finds the next RECORD_START marker at or after location, or -1 if none.
	 */
	private int indexOf(byte[] data, int location) {
		int j = 0;
		// A start at or beyond the end of data finds nothing and returns -1.
		if (data.length - location > 0) {
			for (int i = location; i < data.length; i++) {
				// On a mismatch j falls back through the failure table instead of restarting, so
				// each input byte is visited once.
				while (j > 0 && PATTERN[j] != data[i]) {
					j = FAILURE[j - 1];
				}
				if (PATTERN[j] == data[i]) {
					j++;
				}
				if (j == PATTERN.length) {
					// i is the index of the marker's last byte, so this converts it to the index
					// of its first byte.
					return i - PATTERN.length + 1;
				}
			}
		}
		return -1;
	}

}
