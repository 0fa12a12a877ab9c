/*
 * Writes RawObservationData objects in a compact big-endian binary layout that
 * RawObservationDataDeserializer reads back, and also offers gzip and JSON forms. Each record is
 * framed by the RECORD_START bytes and the RECORD_END int. Between them come a fixed header, a
 * bitmap telling which optional parts are present, and those parts in a fixed order. The array and
 * gzip methods build on the single-record method: a series is just records laid end to end, which
 * the reader splits by scanning for RECORD_START.
 */
package org.sytabex.core.model;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class RawObservationDataSerializer<T extends RawObservationData> {

    /**
     * Each flag is a distinct bit, so adding them in serialize gives the same result as OR-ing
     * them; the deserializer tests the same masks.
     */
    final static int HAS_LOCATION = 0x00000001;
    final static int HAS_BOOLEAN_VALUES = 0x00000002;
    final static int HAS_BYTE_VALUES = 0x00000004;
    final static int HAS_SHORT_VALUES = 0x00000008;
    final static int HAS_INT_VALUES = 0x00000010;
    final static int HAS_LONG_VALUES = 0x00000020;
    final static int HAS_FLOAT_VALUES = 0x00000040;
    final static int HAS_DOUBLE_VALUES = 0x00000080;
    final static int HAS_STRING_VALUES = 0x00000100;

    /**
     * Written as a four-byte int after the last optional block; the reader rejects a record whose
     * final int differs.
     */
    public final static int RECORD_END = 0x1e1e1e1e;

    /**
     * Created on the first JSON call and reused afterwards.
     */
    private Gson gson;

    /**
     * Written at the head of every record and used by the deserializer as the search pattern that
     * marks where each record begins in a series.
     */
    public final static byte[] RECORD_START = "ROD1".getBytes();

    public RawObservationDataSerializer() {

    }

    public byte[] serialize(T rawData) throws IOException {
        if (rawData == null) throw new IllegalArgumentException("rawData == null");
        String stationId = rawData.getStationId();
        // writeUTF cannot encode null, so missing identifiers are rejected before any bytes are
        // written.
        if (stationId == null) throw new IllegalArgumentException("stationId == null");
        String sensorId = rawData.getSensorId();
        if (sensorId == null) throw new IllegalArgumentException("sensorId == null");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.write(RECORD_START);
        dos.writeByte(rawData.getRecordVersion());
        dos.writeLong(rawData.getId());
        // The type is stored as its short code, which the reader maps back through
        // RawObservationType.getObservationType.
        dos.writeShort(rawData.getType().getCode());
        dos.writeShort(rawData.getReserved());
        dos.writeShort(rawData.getMeta1());
        dos.writeShort(rawData.getMeta2());
        // writeUTF prefixes a two-byte length and throws UTFDataFormatException when the encoded
        // string exceeds 65535 bytes.
        dos.writeUTF(stationId);
        dos.writeUTF(sensorId);
        dos.writeLong(rawData.getAcquisitionTime());
        dos.writeLong(rawData.getAcquisitionDuration());
        dos.writeLong(rawData.getAcquisitionPeriod());
        // Written only when recordVersion is above 0x01, the only records the reader expects it in.
        if (rawData.getRecordVersion() > 0x01) {
            dos.writeByte(rawData.getDataVersion());
        }
        Location location = rawData.getLocation();
        boolean[] booleanValues = rawData.getBooleanValues();
        byte[] byteValues = rawData.getByteValues();
        short[] shortValues = rawData.getShortValues();
        int[] intValues = rawData.getIntValues();
        long[] longValues = rawData.getLongValues();
        float[] floatValues = rawData.getFloatValues();
        double[] doubleValues = rawData.getDoubleValues();
        String[] stringValues = rawData.getStringValues();
        int bitmap = 0;
        // For example, a record with only a location and int values gives 0x01 + 0x10 = 0x11.
        bitmap += (location != null ? HAS_LOCATION : 0);
        bitmap += (booleanValues != null ? HAS_BOOLEAN_VALUES : 0);
        bitmap += (byteValues != null ? HAS_BYTE_VALUES : 0);
        bitmap += (shortValues != null ? HAS_SHORT_VALUES : 0);
        bitmap += (intValues != null ? HAS_INT_VALUES : 0);
        bitmap += (longValues != null ? HAS_LONG_VALUES : 0);
        bitmap += (floatValues != null ? HAS_FLOAT_VALUES : 0);
        bitmap += (doubleValues != null ? HAS_DOUBLE_VALUES : 0);
        bitmap += (stringValues != null ? HAS_STRING_VALUES : 0);
        dos.writeInt(bitmap);
        
        // The blocks below go out in the order the deserializer reads them, not in bit order; byte
        // values, bit 0x04, are written last.
        if (location != null) {
            byte[] locbuf = Location.serialize(location);
            // The length is written as a short, which the reader takes as signed.
            dos.writeShort(locbuf.length);
            dos.write(locbuf);
        } 
        
        if (booleanValues != null) {
            dos.writeInt(booleanValues.length);
            for (int i = 0, len = booleanValues.length; i < len; i++) {
                dos.writeBoolean(booleanValues[i]);
            }
        } 
        
        if (shortValues != null) {
            dos.writeInt(shortValues.length);
            for (int i = 0, len = shortValues.length; i < len; i++) {
                dos.writeShort(shortValues[i]);
            }
        } 
        
        if (intValues != null) {
            dos.writeInt(intValues.length);
            for (int i = 0, len = intValues.length; i < len; i++) {
                dos.writeInt(intValues[i]);
            }
        } 
        
        if (longValues != null) {
            dos.writeInt(longValues.length);
            for (int i = 0, len = longValues.length; i < len; i++) {
                dos.writeLong(longValues[i]);
            }
        } 
        
        if (floatValues != null) {
            dos.writeInt(floatValues.length);
            for (int i = 0, len = floatValues.length; i < len; i++) {
                dos.writeFloat(floatValues[i]);
            }
        } 
        
        if (doubleValues != null) {
            dos.writeInt(doubleValues.length);
            for (int i = 0, len = doubleValues.length; i < len; i++) {
                dos.writeDouble(doubleValues[i]);
            }
        } 
        
        if (stringValues != null) {
            dos.writeInt(stringValues.length);
            for (int i = 0, len = stringValues.length; i < len; i++) {
                String value = stringValues[i];
                // Null entries become empty strings, because writeUTF cannot write null; the
                // reader turns empty strings back into null.
                if (value == null) {
                    value = "";
                }
                dos.writeUTF(value);
            }
        } 
        
        // The count comes before the raw bytes so the reader can size its array and check it
        // against the bytes left.
        if (byteValues != null) {
        	dos.writeInt(byteValues.length);
        	dos.write(byteValues);
        }
        
        dos.writeInt(RECORD_END);
        dos.flush();

        return bos.toByteArray();

    }

    public byte[] serialize(T[] array) throws IOException {
        // Null elements are skipped rather than written, so the series read back can be shorter
        // than the array.
        if (array == null) throw new IllegalArgumentException("rawData == null");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (int i = 0; i < array.length; i++) {
            T rawData = array[i];
            if (rawData != null) {
                // Records are concatenated with no count or separator; the RECORD_START of each
                // one is what the reader searches for.
                bos.write(serialize(rawData));
            }
        }
        bos.flush();

        return bos.toByteArray();
    }

    public byte[] serializeAndZip(T data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream os = new GZIPOutputStream(bos);
        os.write(serialize(data));
        // finish writes the gzip trailer, and the buffer is read only after close, so the output
        // is a complete gzip stream that deserializeFromZip can inflate.
        os.finish();
        os.close();

        return bos.toByteArray();
    }

    public byte[] serializeAndZip(T[] array) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream os = new GZIPOutputStream(bos);
        os.write(serialize(array));
        os.finish();
        os.close();

        return bos.toByteArray();
    }

    public String serializeToJson(T rawData) throws IOException {
        if (gson == null) {
            gson = new Gson();
        }

        // Gson takes the JSON key names from the @SerializedName annotations on the model fields,
        // independent of the binary layout.
        return gson.toJson(rawData);
    }

    public String serializeToJson(T[] rawData) throws IOException {
        if (gson == null) {
            gson = new Gson();
        }

        return gson.toJson(rawData);
    }

}
